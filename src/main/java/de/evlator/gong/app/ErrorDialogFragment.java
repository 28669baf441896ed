/*
 * Shows one error dialog per fragment manager and finds it again by its tag, so a repeated error
 * rewrites the message of the visible dialog instead of stacking a new one. The message is kept in
 * the fragment arguments and copied into the text view once the view exists, so it is shown again
 * when the fragment is recreated. The yes button removes the dialog and asks an AbstractActivity
 * host to refresh. The no button removes it, sends the task to the back and finishes the activity.
 * Both buttons and show act only while the manager is alive and has not yet saved its state.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.evlator.gong.base.R;

public class ErrorDialogFragment extends DialogFragment {

    /**
     * Used both to add the dialog and to look it up, so the one-dialog-per-manager rule rests on
     * this single tag.
     */
    private static final String TAG = "ErrorDialogFragment";

    /**
     * Set only between onViewCreated and onDestroyView and null at other times, so update then
     * only stores the text in the arguments.
     */
    private TextView aTextView;

    static void show(FragmentManager pFragmentManager, CharSequence pMessage) {
        // Does nothing when the manager is null, destroyed or has already saved its state, because
        // committing the show transaction after state is saved throws.
        if (null != pFragmentManager && false == pFragmentManager.isStateSaved() && false == pFragmentManager.isDestroyed()) {
            final Fragment aFragment = pFragmentManager.findFragmentByTag(ErrorDialogFragment.TAG);
            if (aFragment instanceof ErrorDialogFragment) {
                ((ErrorDialogFragment)aFragment).update(pMessage);
            } else {
                final FragmentTransaction aTransaction = pFragmentManager.beginTransaction();
                // A different fragment registered under the same tag is removed in the same
                // transaction, so after the commit the tag points only to the new dialog.
                if (null != aFragment) {
                    aTransaction.remove(aFragment);
                }
                final ErrorDialogFragment aDialogFragment = new ErrorDialogFragment();
                final Bundle aBundle = new Bundle();
                // The message goes into the arguments rather than a field so that it is restored
                // along with the fragment after recreation.
                aBundle.putCharSequence("pit:message", pMessage);
                aDialogFragment.setArguments(aBundle);
                aDialogFragment.show(aTransaction, ErrorDialogFragment.TAG);
            }
        }
    }

    public ErrorDialogFragment() {
    }

    @Override
    public void onCreate(Bundle pInstanceState) {
        super.onCreate(pInstanceState);
        // Frameless style with the app dialog theme; the layout supplies its own frame and
        // buttons.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pParent, Bundle pInstanceState) {
        return pInflater.inflate(R.layout.popup_error, pParent, false);
    }

    @Override
    public void onViewCreated(View pView, Bundle pInstanceState) {
        super.onViewCreated(pView, pInstanceState);
        final View aViewMessage = pView.findViewById(R.id.popupdialog_message);
        // If the layout has no TextView with this id, the message is not displayed but stays in
        // the arguments. This relies on the fragment having been created by show, which always
        // sets arguments.
        if (aViewMessage instanceof TextView) {
            aTextView = ((TextView)aViewMessage);
            update(getArguments().getCharSequence("pit:message"));
        }
        final View aViewYes = pView.findViewById(R.id.popupdialog_button_yes);
        if (null != aViewYes) {
            aViewYes.setOnClickListener((View pView1) -> {
                final FragmentManager aFragmentManager = getFragmentManager();
                if (null != aFragmentManager && false == aFragmentManager.isStateSaved() && false == aFragmentManager.isDestroyed()) {
                    final Fragment aFragment = aFragmentManager.findFragmentByTag(ErrorDialogFragment.TAG);
                    // Removes itself only while it is still the fragment under TAG, so a late
                    // click on a dialog that has already been replaced does nothing.
                    if (aFragment == this) {
                        aFragmentManager.beginTransaction().remove(aFragment).commit();
                        final FragmentActivity aActivity = getActivity();
                        if (aActivity instanceof AbstractActivity) {
                            ((AbstractActivity)aActivity).doRefresh();
                        }
                    }
                }
            });
        }
        final View aViewNo = pView.findViewById(R.id.popupdialog_button_no);
        if (null != aViewNo) {
            aViewNo.setOnClickListener((View pView1) -> {
                final FragmentManager aFragmentManager = getFragmentManager();
                if (null != aFragmentManager && false == aFragmentManager.isStateSaved() && false == aFragmentManager.isDestroyed()) {
                    final Fragment aFragment = aFragmentManager.findFragmentByTag(ErrorDialogFragment.TAG);
                    if (aFragment == this) {
                        aFragmentManager.beginTransaction().remove(aFragment).commit();
                        final Activity aActivity = getActivity();
                        if (null != aActivity && false == aActivity.isFinishing()) {
                            // The task is moved back before finishing, so the no answer leaves the
                            // app instead of revealing the screen behind.
                            aActivity.moveTaskToBack(true);
                            aActivity.finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so that a later update does not write into a detached view.
        aTextView = null;
    }

    private void update(CharSequence pMessage) {
        if (null != aTextView) {
            aTextView.setText(pMessage);
        }
        // The arguments are updated as well, so a view created later shows the latest message.
        getArguments().putCharSequence("pit:message", pMessage);
    }
}
