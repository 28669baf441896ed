/*
 * Builds the invitation dialog from a SampleConfiguration, either as a plain Dialog or as a
 * DialogFragment, and acts as the click listener for its three buttons. A click dismisses
 * whichever is shown and sends an OPT_OUT, DOES_NOT_PARTICIPATE or PARTICIPATE measure point
 * through the service. A participate click also opens the survey URL. Instances should come from
 * create, because the public no-argument constructor leaves the context and service null, and
 * onClick uses both.
 */
package de.peltezo.lib.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.peltezo.lib.MeasurePointType;
import de.peltezo.lib.R;
import de.peltezo.lib.model.MeasurePoint;
import de.peltezo.lib.model.SampleConfiguration;
import de.peltezo.lib.model.tasks.ImageDownloadTask;
import de.peltezo.lib.services.PeltezoService;
import de.peltezo.lib.utils.IRLogger;

public class DialogBuilder implements View.OnClickListener {

    private Context context;
    /**
     * Holds whichever UI is currently shown; onClick dismisses it and clears the field.
     */
    private Dialog dialog;
    private PeltezoService peltezoService;
    /**
     * Set by either create method and read in onClick for the survey URL, so one of them must run
     * before a participate click.
     */
    private SampleConfiguration config;
    private android.app.DialogFragment fragment;

    private static final String TAG = DialogBuilder.class.getName();

    public DialogBuilder() { }

    private DialogBuilder(Context context, PeltezoService service) {

        this.context = context;
        this.peltezoService = service;
    }

    public static DialogBuilder create(Context context, PeltezoService service) {

        return new DialogBuilder(context, service);
    }

    public Dialog createAlertDialog(SampleConfiguration sampleConfiguration) {

        this.config = sampleConfiguration;

        dialog = new Dialog(context);
        // Not cancelable, so back presses and outside touches cannot close it; only a button click
        // does.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(buildView(sampleConfiguration, context, this));

        return dialog;
    }

    public android.app.DialogFragment createAlertDialogFragment(SampleConfiguration sampleConfiguration) {

        this.config = sampleConfiguration;

        fragment = DialogFragment.newInstance(sampleConfiguration, this);

        return fragment;
    }

    /**
     * Static and takes the listener as a parameter, so it can fill the layout for any host, not
     * only this builder's own Dialog.
     */
    public static View buildView(SampleConfiguration sampleConfiguration, Context ctx, View.OnClickListener listener ) {

        View view;

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.iamde_invitation_dialog, null);

        TextView tv_invitationTitle = (TextView) view.findViewById(R.id.invitationTitle);
        tv_invitationTitle.setText(sampleConfiguration.getInvitationTitle());

        TextView tv_invitationText = (TextView) view.findViewById(R.id.invitationText);
        tv_invitationText.setText(sampleConfiguration.getInvitationText());

        Button btnParticipate = (Button) view.findViewById(R.id.participateButton);
        btnParticipate.setText(sampleConfiguration.getParticipateButtonText());
        btnParticipate.setOnClickListener(listener);

        Button btnDoNotParticipate = (Button) view.findViewById(R.id.doNotParticipateButton);
        btnDoNotParticipate.setText(sampleConfiguration.getDoNotParticipateButtonText());
        btnDoNotParticipate.setOnClickListener(listener);

        Button btnNeverParticipate = (Button) view.findViewById(R.id.neverParticipateButton);
        // ORs the underline flag into the existing paint flags, so the flags already set are kept.
        btnNeverParticipate.setPaintFlags(btnNeverParticipate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnNeverParticipate.setText(sampleConfiguration.getOptOutButtonText());
        btnNeverParticipate.setOnClickListener(listener);

        ImageView logoView = (ImageView) view.findViewById(R.id.customLogo);
        String logoURL = sampleConfiguration.getLogoURL();

        // The logo is fetched only for a non-empty URL in a layout that has the view; it loads
        // asynchronously, so the dialog can appear before the image does.
        if(logoURL != null && !logoURL.equals("") && logoView != null){
            new ImageDownloadTask(logoView, ctx).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logoURL);
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        // Both are dismissed and nulled, so a second click does not dismiss again.
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }

        if(fragment != null){
            fragment.dismiss();
            fragment = null;
        }

        MeasurePoint measurePoint = null;

        int id = v.getId();

        // Any other view id leaves measurePoint null, so nothing is sent.
        if (id == R.id.neverParticipateButton) {
            measurePoint = MeasurePoint.createByType(MeasurePointType.OPT_OUT, this.context);
        } else if (id == R.id.doNotParticipateButton) {
            measurePoint = MeasurePoint.createByType(MeasurePointType.DOES_NOT_PARTICIPATE, this.context);
        } else if (id == R.id.participateButton) {

            measurePoint = MeasurePoint.createByType(MeasurePointType.PARTICIPATE, this.context);

            String surveyUrl = this.config.getSurveyUrl();
            IRLogger.logDebugMessage(TAG, "Opening url: " + surveyUrl);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(surveyUrl));
            // When no app can handle the URL, this is logged and the participate measure point is
            // still sent.
            try {
                this.context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                IRLogger.logDebugMessage(TAG, "No app found to open url: " + surveyUrl);
            }
        }

        if(measurePoint != null) {
            this.peltezoService.sendMeasurePoint(measurePoint);
        }
    }
}
