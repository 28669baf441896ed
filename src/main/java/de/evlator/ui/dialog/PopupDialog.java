/*
 * Dialog built on the popup_dialog layout, with its own title view inside a body group. Every
 * constructor calls initialize, so body and title exist before any setter runs. The setContentView
 * variants replace every body child except the title, while addContentView appends. show(delay)
 * also schedules a dismiss.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlator.gong.base.R;

public class PopupDialog extends Dialog {
    private ViewGroup body;
    private TextView title;

    public PopupDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initialize();
    }

    public PopupDialog(Context context, int theme) {
        super(context, theme);
        initialize();
    }

    public PopupDialog(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        // The no-title window feature has to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Calls super so that the layout becomes the window content instead of going into the body
        // through the overrides below.
        super.setContentView(R.layout.popup_dialog);
        body = findViewById(R.id.popupdialog_body);
        title = findViewById(R.id.popupdialog_title);
    }

    @Override
    public void setTitle(int titleId) {
        title.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence aTitle) {
        // Null or empty hides the title. Setting text does not change visibility, so a title
        // hidden this way stays hidden.
        if ((aTitle == null) || (aTitle.length() <= 0))
            title.setVisibility(View.GONE);
        else
            title.setText(aTitle);
    }

    /**
     * Removes the children after the title first, so the indexes before it stay valid. Example:
     * [a, title, b, c] gives offset 1 and end 4, so b and c are removed, then a. If the title is
     * not a child, offset is -1 and every child is removed.
     */
    private ViewGroup clearBodyExceptTitle() {
        int offset = body.indexOfChild(title);
        int end = body.getChildCount();
        if (offset + 1 < end)
            body.removeViews(offset + 1, end - offset - 1);
        if (offset > 0)
            body.removeViews(0, offset);
        return body;
    }

    public View getRootLayout() {
        return body;
    }

    @Override
    public void setContentView(int layoutId) {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Passing the body as root attaches the inflated views to it.
        layoutInflater.inflate(layoutId, clearBodyExceptTitle());
    }

    @Override
    public void setContentView(View view) {
        // Default params fill the width and wrap the height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearBodyExceptTitle().addView(view, params);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        clearBodyExceptTitle().addView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Unlike setContentView, this keeps the existing children.
        body.addView(view, params);
    }

    public void show(long delayMillis) {
        // A delay of 0 or less shows the dialog without a timed dismiss.
        if (delayMillis > 0)
            body.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, delayMillis);
        show();
    }
}
