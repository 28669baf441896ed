/*
 * Turns the invitation response JSON into a Participant and, as a side effect, writes blocking,
 * tester, sample and timing values into DataStorage. A payload with a participant must also carry
 * a sample containing a sampleConfiguration, which parseSampleConfiguration fills. Without a
 * participant, the device is only marked blocked. In both cases doNotAskUntil is required, and
 * storage writes made before a thrown exception are not undone.
 */
package de.peltezo.lib.utils;

import android.content.Context;

import de.peltezo.lib.model.Participant;
import de.peltezo.lib.model.Sample;
import de.peltezo.lib.model.SampleConfiguration;

import org.json.JSONObject;

public class JSONParser {

    private static final String PARTICIPANT_TAG = "participant";
    private static final String SAMPLE_TAG = "sample";
    private static final String SAMPLE_CONFIGURATION = "sampleConfiguration";
    private static final String LOGO_TAG = "appLogo";

    /**
     * Package-private constructor; every member of the class is static.
     */
    JSONParser() { }

    /**
     * Parst die JSON-Antwort der Einladungsabfrage und hinterlegt alle Metadaten in den
     * eigenen Datenspeicher.
     */
    public static Participant memberInvitationParser(Context context, String payload) throws Exception {
        JSONObject payLoadObject = new JSONObject(payload);

        Participant currentParticipant = Participant.create();

        if (payLoadObject.has(PARTICIPANT_TAG)) {
            IRLogger.logDebugMessage("IRLSession", "User found in the sample.");

            /**
             * Parsen des participant - Objektes aus dem JSON und abspeichern der Infos in den
             * persisteneten Datenspeicher.
             */
            JSONObject parObj = payLoadObject.getJSONObject(PARTICIPANT_TAG);
            DataStorage.setValue(context, "is_blocked", false);
            currentParticipant.setParticipantIdentifier(parObj.getString("participantIdentifier"));
            DataStorage.setValue(context, "participantIdentifier", parObj.getString("participantIdentifier"));

            // Stays 0 when testerUntil is absent, so any previously stored value is overwritten
            // with 0 below.
            long testerUntil = 0;

            if (parObj.has("testerUntil")) {
                currentParticipant.setTesterUntil(parObj.getLong("testerUntil"));
                testerUntil = parObj.getLong("testerUntil");
            }

            if (parObj.has("tester")) {
                DataStorage.setValue(context, "tester", parObj.getBoolean("tester"));
            } else {
                DataStorage.setValue(context, "tester", false);
            }

            DataStorage.setValue(context, "testerUntil", testerUntil);

            /**
             * Parsen des Sample-Objektes aus dem JSON-Object und abspeichern der Infos im Datenspeicher.
             */
            SampleConfiguration sampleConfig;

            // The nesting checks participant, then sample, then sampleConfiguration; each missing
            // level throws after participantIdentifier, tester and testerUntil have already been
            // stored.
            if (payLoadObject.has(SAMPLE_TAG)) {
                JSONObject sampleObject = payLoadObject.getJSONObject("sample");

                if (sampleObject.has("sampleConfiguration")) {

                    Sample currentSample = Sample.create();

                    currentSample.setSampleIdentifier(sampleObject.getString("sampleIdentifier"));
                    DataStorage.setValue(context, "sampleIdentifier", currentSample.getSampleIdentifier());

                    currentSample.setIsActive(sampleObject.getBoolean("isActive"));
                    sampleConfig = parseSampleConfiguration(context, sampleObject.getJSONObject("sampleConfiguration"));

                    // Null means parseSampleConfiguration caught a missing or mistyped key, so
                    // that swallowed failure becomes an exception here.
                    if (sampleConfig != null) {

                        // The logo is optional and is read from the top level of the payload, not
                        // from inside the sample.
                        if (payLoadObject.has(LOGO_TAG)) {

                            JSONObject logoObject = payLoadObject.getJSONObject(LOGO_TAG);
                            sampleConfig.setLogoURL(logoObject.getString("logoUrl"));

                        }

                        currentSample.setSampleConfiguration(sampleConfig);
                    } else {
                        throw new Exception("Missing Sample Configuration Data.");
                    }

                    currentParticipant.setSample(currentSample);
                }else{
                    throw new Exception("No sample configuration found in the sample");
                }

            }else{
                throw new Exception("sample not found in response");
            }

        }else{

            // With no participant, the returned Participant is left as created, with no identifier
            // or sample set here.
            DataStorage.setValue(context, "is_blocked", true);
        }

        // Checked after the participant branch, so a missing field throws even though all earlier
        // values have already been stored.
        long doNotAskUntil  = 0;
        if(payLoadObject.has("doNotAskUntil")){

            doNotAskUntil = payLoadObject.getLong("doNotAskUntil");

        }else{
            throw new Exception("Missing DO NOT ASK UNTIL Field");
        }

        if(payLoadObject.has("surveyInvitationId")){
            // Stored only when present; otherwise a previously stored id stays in DataStorage.
            DataStorage.setValue(context, "surveyInvitationId", payLoadObject.getString("surveyInvitationId"));
        }

        DataStorage.setValue(context, "doNotAskUntil", doNotAskUntil);

        return currentParticipant;
    }

    /**
     * Reads seven fields into a new SampleConfiguration and stores optOutBlockingTime in
     * DataStorage instead of on the object. Any missing key is logged and turns into null. Because
     * optOutBlockingTime is read last, it is stored only if every other read succeeded.
     */
    private static SampleConfiguration parseSampleConfiguration(Context context, JSONObject sampleConfigObj) {

        try {
            SampleConfiguration sampleConfig = SampleConfiguration.create();

            sampleConfig.setSurveyUrl(sampleConfigObj.getString("surveyURL"));
            sampleConfig.setInvitationText(sampleConfigObj.getString("invitationText"));
            sampleConfig.setInvitationTitle(sampleConfigObj.getString("invitationTitle"));
            sampleConfig.setParticipateButtonText(sampleConfigObj.getString("participateButtonText"));
            sampleConfig.setDoNotParticipateButtonText(sampleConfigObj.getString("doNotParticipateButtonText"));
            sampleConfig.setBlockingTime(sampleConfigObj.getLong("blockingTime"));
            sampleConfig.setOptOutButtonText(sampleConfigObj.getString("optOutButtonText"));
            DataStorage.setValue(context, "optOutBlockingTime", sampleConfigObj.getLong("optOutBlockingTime"));

            return sampleConfig;
        } catch (Exception e) {
            IRLogger.logErrorMessage("JSON Parser Error", e.getMessage());
        }

        return null;
    }



}
