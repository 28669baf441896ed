/*
 * PopupDialog that shows a single TextView, cancelable by touching outside. setMessage chooses how
 * to show the text: as HTML when it contains "</", as plain text otherwise, and it hides the view
 * when the message is empty.
 */
package de.evlator.ui.dialog;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class MessageDialog extends PopupDialog {
    private View view;

    public MessageDialog(Context context) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public void setText(String text) {
        // The TextView is created once and reused afterwards; setContentView replaces everything
        // in the body except the title.
        if (!(view instanceof TextView))
            setContentView(view = new TextView(getContext()));
        ((TextView) view).setText(text);
        view.setVisibility(View.VISIBLE);
    }

    public void setHtml(String html) {
        if (!(view instanceof TextView)) {
            setContentView(view = new TextView(getContext()));
            ((TextView) view).setLinksClickable(true);
        }
        ((TextView) view).setText(Html.fromHtml(html));
        ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
        view.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        // A null or empty message hides the current view without clearing it, and does nothing if
        // no view exists yet.
        if ((message == null) || (message.length() == 0))
            { if (view != null) view.setVisibility(View.GONE); }
        else if (message.contains("</"))
            setHtml(message);
        else
            setText(message);
    }
}
