/*
 * Wraps a cancelable AlertDialog whose only content is a WebView. setHtml loads markup into that
 * WebView, and show and dismiss are passed through to the dialog.
 */
package de.evlator.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import de.evlator.gong.ui.WebView;

public class HtmlDialog {


    private Dialog dialog;
    private WebView webview;

    public HtmlDialog(Context aContext) {
        webview = new WebView(aContext);


        dialog = new AlertDialog.Builder(aContext)
                .setView(webview)
                .setCancelable(true)
                .create();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public HtmlDialog setHtml(String aHtml) {
        // The fragment is wrapped in a white font element with no base URL, so its text renders
        // white unless the markup sets its own colour.
        webview.loadDataWithBaseURL(null, "<font color=\"#ffffff\">" + aHtml + "</font>", "text/html", "UTF-8", null);
        return this;
    }

    public final void show() {
        dialog.show();
    }

    public final void dismiss() {
        dialog.dismiss();
    }
}
