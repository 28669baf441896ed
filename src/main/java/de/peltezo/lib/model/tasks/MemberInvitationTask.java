/*
 * Runs the member-invitation check on a background thread and then, on the UI thread, shows the
 * survey dialog if the user turns out to be in a sample. doInBackground asks PeltezoService for
 * the response, parses it into a Participant with JSONParser, and returns null when the user is
 * blocked, offline, not in a sample, or another run is in progress. onPostExecute sends a SHOW
 * measure point and shows a dialog built from the sample configuration. A static flag shared by
 * all instances keeps overlapping runs from issuing the request twice.
 */
package de.peltezo.lib.model.tasks;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import de.peltezo.lib.MeasurePointType;
import de.peltezo.lib.model.MeasurePoint;
import de.peltezo.lib.model.Participant;
import de.peltezo.lib.services.PeltezoService;
import de.peltezo.lib.utils.DataStorage;
import de.peltezo.lib.utils.IRLogger;
import de.peltezo.lib.utils.JSONParser;
import de.peltezo.lib.views.DialogBuilder;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

/**
 * 
 * Asynchronous task for sending the "member-invitation" http request
 * 
 */
public class MemberInvitationTask extends
		AsyncTask<Void, Void, Participant> {
	/**
	 * Static, so every instance sees it. It is set while a request is in flight and cleared on
	 * every exit.
	 */
	private static boolean RUNNING_TASK = false;
	private static final String TAG = MemberInvitationTask.class.getCanonicalName();
	private PeltezoService peltezoService;
	/**
	 * Held weakly so the task does not keep an Activity alive. Each use must check for null.
	 */
	private WeakReference<Context> context;

	public MemberInvitationTask(Context context,
			PeltezoService peltezoService) {
		this.context = new WeakReference<Context>(context);
		this.peltezoService = peltezoService;
	}

	@Override
	protected Participant doInBackground(Void... params) {
		try {
			Context c = context.get();
			// If another task is already running, this one returns null and shows nothing.
			if (RUNNING_TASK) {
				return null;
			} else {
				if (c != null) {

					RUNNING_TASK = true;
					String response = peltezoService.checkMemberInvitation();
					Participant participantConfiguration = null;
					IRLogger.logDebugMessage(TAG, "Response: " + response);

					try {
						participantConfiguration = JSONParser
								.memberInvitationParser(c, response);
					} catch (Exception e) {
						IRLogger.logErrorMessage(TAG, e.getMessage());
						// A failed parse marks the user as blocked, which sends the code below
						// down the blocked path.
						DataStorage.setValue(c, "is_blocked", true);
					}

					RUNNING_TASK = false;
					// When the flag is set, the task logs, clears it so the next run starts fresh,
					// and falls through to the final return null.
					if (!DataStorage.getBooleanValue(c, "is_blocked")) {
						return participantConfiguration;
					}

					IRLogger.logDebugMessage(TAG,
							"User is locked or not in the sample.");
					DataStorage.setValue(c, "is_blocked", false);
				} else {
					RUNNING_TASK = false;
					return null;
				}
			}

		} catch (UnknownHostException e) { // no online mode
			IRLogger.logDebugMessage(TAG,
					"Resolving host failed. You don't seem to be online.");
			return null;
		} catch (Exception e) {
			IRLogger.logErrorMessage(TAG, e.getMessage());
			return null;
		} finally {
			// Runs on every exit path, including exceptions, so the flag can never stay stuck at
			// true.
			RUNNING_TASK = false;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Participant result) {
		super.onPostExecute(result);

		// check if user is participating in a sample
		Context c = context.get();
		if (c == null) {
			IRLogger.logErrorMessage(TAG, "No (valid) context provided.");
			return;
		}
			
		DialogFragment fragment = null;
		// A null result means there is no dialog. For example, a blocked user or an offline device
		// ends here with nothing shown.
		if (result != null) { // user is in a sample

			DialogBuilder dialogBuilder = DialogBuilder.create(c, peltezoService);
			try {

				// The SHOW measure point is sent before the dialog is built, so it is recorded
				// even if showing the dialog then fails.
				MeasurePoint mp = MeasurePoint.createByType(
						MeasurePointType.SHOW, c);
				peltezoService.sendMeasurePoint(mp);

				fragment = dialogBuilder.createAlertDialogFragment(result
						.getSample().getSampleConfiguration());

				// The context must be an Activity. Any other context throws ClassCastException,
				// which the generic catch below logs.
				showDialogFragment(fragment, (Activity) c);

			} catch (WindowManager.BadTokenException b) {
				IRLogger.logErrorMessage(TAG, b.getMessage());
				IRLogger.logInfoMessage(TAG,
						"You have to close the Session, before you start a new one");
			} catch (Exception e) {
				IRLogger.logDebugMessage(TAG, e.getMessage());
			}

			finally {
				RUNNING_TASK = false;
			}
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	private void showDialogFragment(DialogFragment fragment, Activity a) {
		FragmentManager fm = a.getFragmentManager();

		if (fm != null) {

			FragmentTransaction ft = fm.beginTransaction();

			// Any dialog already shown under the shared tag is dismissed first, so at most one is
			// on screen.
			Fragment prev = fm.findFragmentByTag("_ir_dialog_");

			if (prev != null && prev instanceof DialogFragment) {
				((DialogFragment) prev).dismiss();
			}

			// Adding to the back stack lets the Back key pop this transaction and close the
			// dialog.
			ft.addToBackStack(null);
			fragment.show(ft, "_ir_dialog_");
		}
	}

}
