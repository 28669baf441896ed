/*
 * Dialog fragment that shows the subscription FAQ layout, found in a FragmentManager under the
 * fixed tag TAG. The static helpers create it (getInstance, showMe), test for it (hasInstance) and
 * dismiss it (closeInstance) through that tag. onCreate picks a frameless dialog style and
 * onCreateDialog makes the dialog cancelable by back press and outside touch. Each onResume
 * resizes the window to fit the screen within fixed dp limits, centered.
 */
package de.evlator.hoerzu.app;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.lorvanix.base.R;
import de.evlator.gong.app.AbstractDialogFragment;

public class SubscriptionFAQDialogFragment extends AbstractDialogFragment  {

	private final static String TAG = "SubscriptionFAQDialogFragment";

    public static SubscriptionFAQDialogFragment getInstance() {
        return new SubscriptionFAQDialogFragment();
    }

    /**
     * True only for a non-null manager that holds a fragment under TAG.
     */
    public static boolean hasInstance(FragmentManager fm) {
        return fm != null && fm.findFragmentByTag(TAG) != null;
    }

    public static void closeInstance(FragmentManager fm) {
        if (fm != null) {
            // The instanceof check skips a fragment of another type registered under the same tag.
            Fragment panel = fm.findFragmentByTag(TAG);
            if (panel instanceof SubscriptionFAQDialogFragment) {
                ((SubscriptionFAQDialogFragment) panel).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Each call adds a new instance under TAG; hasInstance can tell whether one is already shown.
     */
    public static void showMe(FragmentManager fm) {
        SubscriptionFAQDialogFragment panel = getInstance();
        panel.show(fm, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog_CMP);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);

        result.setCanceledOnTouchOutside(true);
        result.setCancelable(true);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(de.lorvanix.hoerzu.R.layout.fragment_dialog_subscription_fag, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        sizeDialogWindow();
    }

    private void sizeDialogWindow() {
        // Sizing needs an attached view and activity; before that the window is left unchanged.
        if (getView() == null || getActivity() == null) {
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // compress margin
        final int ads_side_margin = (int) (2 * 20f * metrics.density);
        // maximum dialog dimensions
        final int maxW = (int) ((metrics.density * 350f));
        final int maxH = (int) ((metrics.density * 780f));

        int h = getResources().getDisplayMetrics().heightPixels;
        // Width is also bounded by the height, so in landscape the dialog is no wider than the
        // screen is tall. E.g. 1080x2340 px at density 2.75 gives margin 110, maxW 962, maxH 2145,
        // and thus height min(2145, 2230) = 2145 and width min(962, 970) = 962.
        int w = Math.min(h, getResources().getDisplayMetrics().widthPixels);

        final Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                if (params != null) {
                    // Each dimension is the smaller of its dp cap and the screen size minus the
                    // margin; in landscape at 2340x1080, height becomes min(2145, 970) = 970.
                    params.height = Math.min(maxH, h - ads_side_margin);
                    params.width = Math.min(maxW, w - ads_side_margin);
                    params.gravity = Gravity.CENTER;
                    window.setAttributes(params);
                }
            }
        }
    }

}
