/*
 * Dialog-styled base activity that makes its window focusable and can swap in a layout after a
 * short delay. It treats a touch-down outside the window and the back key as a cancel. Both cancel
 * paths require `mCancelable` and a true result from the `onCancel` hook, so a subclass can veto
 * closing.
 */
package de.evlator.gong.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import de.evlator.util.IFloatingActivity;
import de.evlator.util.Log;

public abstract class AbstractDialogActivity extends AbstractActivity implements IFloatingActivity {

	/**
	 * Delay in milliseconds, as passed to `sendEmptyMessageDelayed`.
	 */
	protected static final int CONTENT_VIEW_DELAY = 250;

	private Handler aHandler;
	private int aDelayedContentView;
	private boolean mCancelable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// Routes the initial value through `setCancelable` so that an override sees it during
		// creation.
		setCancelable(mCancelable);
	}

	protected void setDelayedContentView(final int layoutResID) {
		// Repeating the current id does nothing. A new id removes any pending message 0 first, so
		// only the last requested layout is set, and 0 just cancels. The callback reads the field
		// at delivery time.
		if (aDelayedContentView != layoutResID) {
			aDelayedContentView = layoutResID;
			if (aHandler != null) {
				aHandler.removeMessages(0);
			}
			if (layoutResID != 0) {
				if (aHandler == null) {
					// `Handler(Callback)` binds to the looper of the calling thread, so the first
					// call must come from a thread with a looper.
					aHandler = new Handler(new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							Log.d(AbstractDialogActivity.this, "MESSAGE");
							if (!isFinishing()) {
								setContentView(aDelayedContentView);
							}
							return true;
						}
					});
				}
				aHandler.sendEmptyMessageDelayed(0, CONTENT_VIEW_DELAY);
			}
		}
	}

	protected boolean isCancelable() {
		return mCancelable;
	}

	protected void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
	}

	/**
	 * Touchevent für ausserhalb des dialogs abfangen
	 * syntax wie onBackPressed()
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The down event is consumed even when `onCancel` returns false, so the dialog stays open
		// and the touch goes no further.
		if (mCancelable && event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(event)) {
			if (onCancel()) {
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * ermittelt, ob ein touchEvent außerhalb der Grenzen des Dialogs liegt
	 * @param event das ausgelöste TouchEvent
	 * @return true wenn das touchEvent außerhalb der Grenzen des Dialogs liegt
	 */
    private boolean isOutOfBounds(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
        View decorView = getWindow().getDecorView();
        // The slop widens the window bounds. With a slop of 16 and a width of 300, x from -16 to
        // 316 still counts as inside.
        return x < -slop || y < -slop || x > decorView.getWidth() + slop || y > decorView.getHeight() + slop;
    }

    @Override
    public void onBackPressed() {
    	// Short-circuiting means `onCancel` is only asked when the dialog is cancelable.
    	if (mCancelable && onCancel()) {
    		super.onBackPressed();
    	}
    }

    @Override
    public void foo() {
    }

    /**
     * Default allows cancelling; return false to keep the dialog open.
     */
    protected boolean onCancel() {
    	return true;
    }
}
