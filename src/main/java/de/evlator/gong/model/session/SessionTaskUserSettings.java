package de.evlator.gong.model.session;

import de.evlator.epg.organizer.WatchItem;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.UserProfile;
import de.evlator.io.StreamUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the user settings response into channel groups, watch list and user profile. Each getter
 * returns null when its key was absent from the last successful response.
 */
class SessionTaskUserSettings extends AbstractSessionTask {
	// Session		
	private static final String JSON_PROP_STATE				= "state";
	private static final String JSON_VALUE_STATE_FAILURE	= "failed";
	
	// Settings
	private static final String JSON_PROP_CHANNELGROUPS = "searchtypes";
	private static final String JSON_PROP_WATCHLIST		= "watchlist";
	private static final String JSON_PROP_USER			= "user";
	private ChannelGroup[] aChannelGroups;
	private WatchItem[]    aWatchItems;
	private UserProfile    aUserProfile;

	// ******************************************************************************************************************
	// AbstractSessionTask
	// ******************************************************************************************************************

	@Override
	public void onProcess(final InputStream pStream) throws IOException {
        // Load command data.
		String lContent = null;
		
		try {
            // Load data content.
			lContent = StreamUtil.getContent(pStream);
			
			// Create JSON object for parsing.
			final JSONObject lObject = new JSONObject(lContent);
			// optString yields an empty string when "state" is missing, so a response without a
			// state is parsed as settings.
			final String     lState  = lObject.optString(JSON_PROP_STATE);
			
			// Don't parse if we got an error.
			if (JSON_VALUE_STATE_FAILURE.equals(lState)) {
				// The members keep their previous values, because nothing has been assigned yet
				// when this returns.
				setErrorState(null, lContent, null);
				
				return;
			}

			// Combination of UserProfile and Settings.
			ChannelGroup[]           lChannelGroups;
			// Locals first, so a parse error part way through leaves all three members unchanged.
			WatchItem[]              lWatchItems;
			UserProfile              lUserProfile;
			
			// Parse channelgroups.
			if (lObject.has(JSON_PROP_CHANNELGROUPS)) {
				// With org.json, a JSON null value comes back as JSONObject.NULL rather than Java
				// null, so the null branches below compare against JSONObject.NULL.
				final Object lProperty = lObject.get(JSON_PROP_CHANNELGROUPS);
				
				// Parse json object.
				if (lProperty instanceof JSONArray) {
					// lSize is an upper bound, since null entries are skipped. For example, three
					// entries with one null give lCount 2, and the array is resized to two.
					final int lSize = ((JSONArray) lProperty).length();
					final ChannelGroup[] lGroups = new ChannelGroup[lSize];
					
					int lCount = 0;
					for (int i = 0; i < lSize; i++) {
						final Object lSingleProperty = ((JSONArray) lProperty).get(i);
						
						if (lSingleProperty instanceof JSONObject) {
							// Shorten some group names.
							final String lName = ((JSONObject) lSingleProperty).getString("name");
							
							// The replacement is written into the JSON object before fromObject
							// reads it, so the group gets the short name.
							if ("Regionale/Dritte Programme".equals(lName)) {
								((JSONObject) lSingleProperty).put("name", "Regionale/Dritte");
							} else if ("Ausländische Sender".equals((lName))) {
								((JSONObject) lSingleProperty).put("name", "Ausländische");
							}
							
							lGroups[lCount++] = ChannelGroup.fromObject((JSONObject) lSingleProperty);
						} else if (!JSONObject.NULL.equals(lSingleProperty)) {
							// Any entry that is neither an object nor null fails the whole
							// response, not only this list.
							throw new JSONException("searchtypes parse error");
						}
					}
					
					// Trim to the number of parsed entries.
					lChannelGroups = Helper.resize(lGroups, lCount);
				} else {
					// If lProperty is null. everything is fine if it's any other
					// type it is an unexpected error. 
					if (JSONObject.NULL.equals(lProperty)) {
						// A present but null key gives an empty array, which is not the same as
						// null for an absent key.
						lChannelGroups = new ChannelGroup[0];
					} else {
						throw new JSONException("searchtypes parse error");
					}
				}
			} else {
				lChannelGroups = null;
			}
			
			// Parse watchlistitems.
			if (lObject.has(JSON_PROP_WATCHLIST)) {
				final Object lProperty = lObject.get(JSON_PROP_WATCHLIST);
				
				// Parse json object.
				if (lProperty instanceof JSONArray) {
					final int lSize = ((JSONArray) lProperty).length();
					final WatchItem[] lItems = new WatchItem[lSize];
					
					int lCount = 0;
					for (int i = 0; i < lSize; i++) {
						final Object lSingleProperty = ((JSONArray) lProperty).get(i);
						
						if (lSingleProperty instanceof JSONObject) {
							lItems[lCount++] = WatchItem.fromObject((JSONObject) lSingleProperty, false);
						} else if (!JSONObject.NULL.equals(lSingleProperty)) {
							throw new JSONException("watchlist parse error");
						}
					}
					
					// Trim to the number of parsed entries.
					lWatchItems = Helper.resize(lItems, lCount);
				} else {
					// If lProperty is null. everything is fine if it's any other
					// type it is an unexpected error. 
					if (JSONObject.NULL.equals(lProperty)) {
						// Null here gives the shared empty array, while a missing key gives null.
						lWatchItems = WatchItem.EMPTY;
					} else {
						throw new JSONException("watchlist parse error");
					}
				}
			} else {
				lWatchItems = null;
			}
			
			// Parse user profile.
			if (lObject.has(JSON_PROP_USER)) {
				final Object lProperty = lObject.get(JSON_PROP_USER);

				if (lProperty instanceof JSONObject) {
					lUserProfile = UserProfile.fromObject((JSONObject) lProperty);
				} else if (JSONObject.NULL.equals(lProperty)) {
					lUserProfile = null;
				} else {
					// A user value that is neither an object nor null fails the whole parse, and
					// the lists parsed above are dropped.
					throw new JSONException("user parse error");
				}
			} else {
				lUserProfile = null;
			}
			
			// Everything went fine: set member values.
			aChannelGroups = lChannelGroups;
			// All three are assigned together, only after every part has parsed.
			aWatchItems    = lWatchItems;
			aUserProfile   = lUserProfile;
		} catch (final JSONException e) {
			// Only JSONException is caught here. An IOException from reading the stream propagates
			// to the caller.
			Log.e(this, ".onProcess(...)", e);		
			setErrorState(e, lContent, null);
		}
	}

	public ChannelGroup[] getChannelGroups() {
		return aChannelGroups;
	}

	public WatchItem[] getWatchItems() {
		return aWatchItems;
	}

	public UserProfile getUserProfile() {
		return aUserProfile;
	}
}
