/*
 * Record of an id, an appStart number and an optional time, converted to and from JSON. Both
 * conversions print the stack trace and return null on any failure, such as a missing id or
 * appStart.
 */
package de.evlator.gong.model;

import org.json.JSONObject;

public class CacheInfo {

    public String id;
    public int appStart;
    public int time;

    public static CacheInfo fromJson(JSONObject json) {
        try {
            final CacheInfo object = new CacheInfo();
            object.id = json.getString("id");
            object.appStart = json.getInt("appStart");
            // A missing time becomes -1, and toJson skips values below 0, so an absent time stays
            // absent after a round trip.
            object.time = json.optInt("time", -1);

            return object;
        } catch (Throwable e) {
            e.printStackTrace();

            return null;
        }
    }

    public JSONObject toJson() {
        try {
            final JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("appStart", appStart);

            if (time > -1) {
                json.put("time", time);
            }

            return json;
        } catch (Throwable e) {
            e.printStackTrace();

            return null;
        }
    }

}
