/*
 * A secondary listener for the app's WebView that, after each real page load, appends HTML from
 * raw resources to the page body through javascript: URLs. A consent button is added when the GDPR
 * flag resource is on and the user has no subscription. A tracking slider is always added, with
 * its checkbox and label set from the stored tracking setting.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.text.TextUtils;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.base.R;
import de.evlator.io.StreamUtil;

public class PrivacyWebViewHelper implements WebView.SecondaryEventListener {

    @Override
    public void onPageFinished(WebView pWebView, String pUrl) {
        // Skips empty URLs and about:blank, which GenericWebViewClient loads after errors.
        if (!TextUtils.isEmpty(pUrl) && !"about:blank".equals(pUrl)) {
            final Context pContext = pWebView.getContext();
            if (pContext.getResources().getBoolean(R.bool.useCmpGDPR) && !AbstractApplication.hasSubscription(pContext)) {
                String pHTML = null;
                try {
                    pHTML = StreamUtil.getContent(pContext.getResources().openRawResource(R.raw.cmp_button));
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(pHTML)) {
                    // Newlines are removed and single quotes escaped so the HTML fits in one
                    // single-quoted JS string; the try/catch wrapper swallows script errors in the
                    // page.
                    pHTML = "document.body.innerHTML=document.body.innerHTML+'" + pHTML.replace("\n", "").replace("'", "\\'") + "';";
                    pWebView.loadUrl("javascript:(function(){try{" + pHTML + "}catch(e){}})();");
                }
            }
            // A failure reading the slider resource ends the method, whereas the consent-button
            // read above only logs.
            String pHTML;
            try {
                pHTML = StreamUtil.getContent(pContext.getResources().openRawResource(R.raw.tracking_slider));
            }
            catch (Throwable e) {
                e.printStackTrace();
                return;
            }
            if (!TextUtils.isEmpty(pHTML)) {
                // Also defines a page function setTrackingStatus that sets the checkbox and the
                // label text, then calls it with 1 or 0 from the stored setting.
                pHTML = "document.body.innerHTML=document.body.innerHTML+'" + pHTML.replace("\n", "").replace("'", "\\'")
                        + "';var s = document.createElement(\"script\"); s.type = \"text/javascript\"; s.text = 'function setTrackingStatus(checked) {document.getElementById(\"trackingCheckbox\").checked = checked;document.getElementById(\"trackingLabel\").innerHTML = checked?\"Tracking an&nbsp;\":\"Tracking aus&nbsp;\"}'; document.body.appendChild(s);setTrackingStatus(" + (AbstractApplication.isTrackingEnabled(pWebView.getContext()) ? "1" : "0") + ");";
                pWebView.loadUrl("javascript:(function(){try{" + pHTML + "}catch(e){}})();");
            }
        }
    }

}
