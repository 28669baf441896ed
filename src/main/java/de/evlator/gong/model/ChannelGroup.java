/*
 * Models a channel group as an id, a name, a streaming flag and an ordered array of channel ids,
 * read from and written back to web service JSON. Four shared special instances and any masked
 * copies start with no channel array; getChannels fills it on first use from the current session's
 * groups and caches it in aChannels. Observers registered in setSession reset that cache to null
 * whenever the session's group lists change. A masked group keeps the all-user channels that also
 * belong to the main group with the same id. Static helpers search, compare, copy and serialize
 * arrays of groups, and edit() returns an EditChannelGroup working copy.
 */
package de.evlator.gong.model;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.TextUtils;

import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel group object
 */
public class ChannelGroup extends AbstractItem<ChannelGroup> {

  /**
   * Identifier of a channel group consisting of all channels
   */
  public static final int                    ALL_ID                    = 0;
  /**
   * Identifier of the toggle channel group
   */
  public static final int                    TOGGLE_ID                 = -1;

  /**
   * Main channel group including all channels
   */
  public static final ChannelGroup           ALL_MAIN                  = new ChannelGroup(ChannelGroup.ALL_ID, "Alle Sender");
  /**
   * Main channel group including all user channels
   */
  public static final ChannelGroup           ALL_USER                  = new ChannelGroup(ChannelGroup.ALL_ID, "Alle meine Sender");
  /**
   * Main channel group including all user masked channels
   */
  public static final ChannelGroup           ALL_MASKED                = new ChannelGroup(ChannelGroup.ALL_ID, "Alle Sender", true);
  /**
   * Toggle channel group
   */
  public static final ChannelGroup           TOGGLE                    = new ChannelGroup(ChannelGroup.TOGGLE_ID, "Meine Sender");

  /**
   * Shared zero-length array, so callers need not allocate one for an empty result.
   */
  public static final ChannelGroup[]         EMPTY                     = new ChannelGroup[0];

  /**
   * One-element arrays holding the matching special group, for use as a ready-made group list.
   */
  public static final ChannelGroup[]         EMPTY_ALL_MAIN            = new ChannelGroup[] { ALL_MAIN };

  public static final ChannelGroup[]         EMPTY_ALL_USER            = new ChannelGroup[] { ALL_USER };

  public static final ChannelGroup[]         EMPTY_ALL_MASKED          = new ChannelGroup[] { ALL_MASKED };

  // BEGIN WebService JSON Object Properties
  private static final String PROP_CHANNELS             = "channels";
  /**
   * Written only as 1, and only when the group is streaming; absence reads back as not streaming.
   */
  private static final String PROP_IS_STREAMING         = "st";

  // END WebService JSON Object Properties

  public static final int USER_CHANNELGROUP_ID_MIN = 1;
  public static final int USER_CHANNELGROUP_ID_MAX = 9;
  /**
   * The limit equals the highest user id, so it is 9.
   */
  public static final int USER_CHANNELGROUP_LIMIT  = USER_CHANNELGROUP_ID_MAX;

  /**
   * Every find and equals helper matches on this value; ALL_ID and TOGGLE_ID mark the special
   * groups, which update refuses.
   */
  int                                        aId;

  /**
   * Selects the intersection branch of getChannels and is one of the conditions under which
   * setSession is allowed.
   */
  private boolean								aMasked = false;

  /**
   * Null means not yet computed: getChannels fills it lazily, and the observers from setSession
   * set it back to null.
   */
  int[]                                      aChannels;

  public boolean                             isStreaming;
  

  /**
   * Goes through the two-argument constructor, so the same check against duplicate special
   * instances applies.
   */
  ChannelGroup(final int pId) {
    this(pId, null);
  }

  ChannelGroup(final int pId, final String pName, final boolean pMasked) {
    this(pId, pName);
    aMasked = pMasked;
  }

  /**
   * Both other non-JSON constructors end up here.
   */
  ChannelGroup(final int pId, final String pName) {
    super();

    // During static initialisation the special fields are still null, so the four special
    // instances can be built. After that, any new group with ALL_ID or TOGGLE_ID throws
    // IllegalArgumentException, and this also makes clone() throw on those ids.
    if ((pId == TOGGLE_ID && TOGGLE != null) || (pId == ALL_ID && ALL_MAIN != null && ALL_USER != null && ALL_MASKED != null)) {
      // Checks if this is a second instance

      throw new IllegalArgumentException();
    }

    this.aId = pId;
    mName = pName;
  }

  ChannelGroup(final JSONObject pJSONObject) throws JSONException {
    super(pJSONObject);
    // The id is required; if "id" is missing or cannot be converted, the whole parse fails with
    // JSONException.
    this.aId = JSONUtils.toInt(pJSONObject.get("id"));
    isStreaming = JSONUtils.optBoolean(pJSONObject, PROP_IS_STREAMING);
    // A group named "Streaming-Anbieter" counts as streaming even when the "st" flag is absent or
    // false.
    if (!isStreaming && "Streaming-Anbieter".equals(mName)) {
      isStreaming = true;
    }
    if (pJSONObject.has(PROP_CHANNELS)) {
      final Object lChannels = pJSONObject.get(PROP_CHANNELS);
      if (lChannels instanceof JSONArray) {
        aChannels = new int[((JSONArray) lChannels).length()];
        int n = 0;
        // n counts only the entries that convert, so failed entries leave no gap. For example,
        // three entries where the second fails give n = 2, and resize trims the array to two ids.
        for (int i = 0; i < aChannels.length; i++) {
          try {
            aChannels[n] = JSONUtils.toInt(((JSONArray) lChannels).get(i));
            n++;
          } catch (JSONException pE) {
            // Ignore individual parse errors
          }
        }
        aChannels = Helper.resize(aChannels, n);
      } else if (lChannels != null) {
        // Any other non-array value for "channels" rejects the whole object.
        throw new JSONException("searchtype parse error");
      } else {
        aChannels = Helper.EMPTY_INT_ARRAY;
      }
    } else {
      aChannels = Helper.EMPTY_INT_ARRAY;
    }
  }

  public static ChannelGroup fromObject(final JSONObject pJSONObject) throws JSONException {
    return new ChannelGroup(pJSONObject);
  }

  /**
   * Logs the parse failure and returns null, so callers must check for null.
   */
  public static ChannelGroup fromObjectNoThrow(final JSONObject pJSONObject) {
    try {
      return ChannelGroup.fromObject(pJSONObject);
    } catch (final JSONException pE) {
      Log.e(ChannelGroup.class, pE);

      return null;
    }
  }

  /**
   * Returns the index of the first match and skips null slots; returns -1 for a null array or when
   * no id matches.
   */
  public static int findItemPosition(final int pId, final ChannelGroup[] pChannelGroup) {
    if (pChannelGroup != null) {
      for (int i = 0; i < pChannelGroup.length; i++) {
        if (pChannelGroup[i] != null && pChannelGroup[i].aId == pId) {
          return i;
        }
      }
    }

    return -1;
  }

  public static int findItemPosition(final ChannelGroup pChannelGroup, final ChannelGroup[] pChannelGroups) {
    return pChannelGroup != null ? findItemPosition(pChannelGroup.aId, pChannelGroups) : -1;
  }

  /**
   * Generic, so a caller passing an EditChannelGroup[] gets an EditChannelGroup back without a
   * cast.
   */
  public static <T extends ChannelGroup> T findItem(final int pId, final T[] pChannelGroups) {
    final int lIndex = findItemPosition(pId, pChannelGroups);

    return lIndex != -1 ? pChannelGroups[lIndex] : null;
  }

  public static ChannelGroup[] clone(final ChannelGroup[] pChannelGroups) {
	  return clone(pChannelGroups, false);
  }

  /**
   * Copies both the array and each element. With pMasked the copies are flagged as masked, so
   * their getChannels uses the intersection branch. Elements must be non-null, and special ids
   * throw through the constructor check.
   */
  public static ChannelGroup[] clone(final ChannelGroup[] pChannelGroups, final boolean pMasked) {
    final ChannelGroup[] lResult = pChannelGroups.clone();
    for (int i = 0; i < lResult.length; i++) {
      lResult[i] = lResult[i].clone();
      if (pMasked) {
    	  lResult[i].aMasked = true;
      }
    }

    return lResult;
  }

  /**
   * Two null arrays are not equal, because any null argument returns false before the identity
   * check.
   */
  public static boolean equals(final ChannelGroup[] pChannelGroup1, final ChannelGroup[] pChannelGroup2) {
    if (pChannelGroup1 == null || pChannelGroup2 == null || pChannelGroup1.length != pChannelGroup2.length) { 
      return false;
    }

    // When both arguments are the same array object, the method returns true without comparing
    // elements.
    if (pChannelGroup1 != pChannelGroup2) {
      for (int i = 0; i < pChannelGroup1.length; i++) {
        final ChannelGroup lChannelGroup1 = pChannelGroup1[i];
        final ChannelGroup lChannelGroup2 = pChannelGroup2[i];

        // Same instance always are equal
        if (lChannelGroup1 == lChannelGroup2) {
          continue;
        }
        if (lChannelGroup1 == null || lChannelGroup2 == null) {
          return false;
        }
        if (lChannelGroup1.aId != lChannelGroup2.aId) {
          return false;
        }
        if(lChannelGroup1.isStreaming != lChannelGroup2.isStreaming){
        	return false;
        }
        // Compares the raw fields, so a special group whose channels are not yet computed (null)
        // is equal only to another null array.
        if (!Arrays.equals(lChannelGroup1.aChannels, lChannelGroup2.aChannels)) {
          return false;
        }
        if (!TextUtils.equals(lChannelGroup1.mName, lChannelGroup2.mName)) {
          return false;
        }

      }
      return true;
    }

    return true;
  }

  /**
   * Keeps the array order, one JSON object per group.
   */
  public static JSONArray toJSONArray(final ChannelGroup[] pChannelGroups) throws JSONException {
    final JSONArray lResult = new JSONArray();

    for (final ChannelGroup lChannelGroup : pChannelGroups) {
      lResult.put(lChannelGroup.toJSONObject());
    }

    return lResult;
  }

  public int getId() {
    return aId;
  }

  /**
   * Ordinary groups return the array they were given; only null arrays take the computing branches
   * below, and each branch caches its result.
   */
  public int[] getChannels() {
    if (aChannels == null) {
      final AbstractSession lSession = AbstractSession.getInstance();
      if (this == ALL_MAIN || this == ALL_USER) {
        final ChannelGroup[] lChannelGroups;
        if (this == ALL_MAIN) {
          lChannelGroups = lSession.getMainChannelGroups();
        } else {
          lChannelGroups = lSession.getUserChannelGroups();
        }
        // The first pass sizes the target and the second copies each group's raw array in order.
        // The shown code assumes every session group already has a non-null array.
        int lChannelsLength = 0;
        final int lLength = lChannelGroups.length;
        for (int lIndexChannelGroups = 0; lIndexChannelGroups < lLength; lIndexChannelGroups++) {
          lChannelsLength += lChannelGroups[lIndexChannelGroups].aChannels.length;
        }
        aChannels = new int[lChannelsLength];
        int lAddIndex = 0;
        for (int lIndexChannelGroups = 0; lIndexChannelGroups < lLength; lIndexChannelGroups++) {
          final int[] lAddChannels = lChannelGroups[lIndexChannelGroups].aChannels;
          System.arraycopy(lAddChannels, 0, aChannels, lAddIndex, lAddChannels.length);
          lAddIndex += lAddChannels.length;
        }
        lChannelsLength = aChannels.length;
        // Removes later duplicates and keeps the first occurrence. For example, groups [3,5] and
        // [5,7] concatenate to [3,5,5,7]; at i = 1 the 5 at j = 2 is removed, leaving [3,5,7]
        // after the resize.
        for (int i = 0; i < lChannelsLength; i++) {
          final int lChannelID = aChannels[i];
          for (int j = i + 1; j < lChannelsLength; j++) {
            if (aChannels[j] == lChannelID) {
              // remove duplicate
              if ((j + 1) < lChannelsLength) {
                // Shifts the tail one slot left over the duplicate; the j-- that follows makes the
                // shifted-in value get checked too.
                System.arraycopy(aChannels, j + 1, aChannels, j, lChannelsLength - j - 1);
              }
              lChannelsLength--;
              j--;
            }
          }
        }
        aChannels = Helper.resize(aChannels, lChannelsLength);
      } else if (aMasked) {
          // if this is a masked channel group we first have to check if this <this>.aId
    	  // is a valid main channel group id; if not we have an empty array.
    	  final ChannelGroup lMainChannelGroup = lSession.getMainChannelGroup(aId);
    	  // No main group with this id means the masked group is empty, and that empty array is
    	  // cached.
    	  if (lMainChannelGroup == null) {
              aChannels = Helper.EMPTY_INT_ARRAY;    
              return aChannels;
    	  }

    	  final int[] lAllChannels   = ALL_USER.getChannels();
    	  final int[] lSelectedChannels = lMainChannelGroup.getChannels();
          
    	  if (lAllChannels.length == 0) {
    		  // With no user channels, the masked group shares the main group's own array
    		  // unfiltered.
    		  aChannels = lSelectedChannels;
              return aChannels;
    	  }
    	  // Works on a copy so that retain does not shrink the ALL_USER cache. The result keeps
    	  // the user order: user [7,3,9] with main [3,7] gives [7,3].
    	  aChannels = lAllChannels.clone();
    	  retain(lSelectedChannels);
    	  return aChannels;
      } else {
    	// Any other group with no array, such as TOGGLE, caches an empty array.
    	aChannels = Helper.EMPTY_INT_ARRAY;    
        return aChannels;
      }
    }

    return aChannels;
  }

  /**
   * The loop index stops at the match, so an index still below the length means the id was found.
   */
  public boolean hasChannel(final int pCannelId) {
    final int[] lChannels = getChannels();

    int i;
    for (i = 0; i < lChannels.length; i++) {
      if (lChannels[i] == pCannelId) {
        break;
      }
    }

    return i < lChannels.length;
  }

  @Override
  protected ChannelGroup clone() {
    // Uses the two-argument constructor, so cloning a special id throws. isStreaming and aMasked
    // start at their defaults in the copy.
    final ChannelGroup lClone = new ChannelGroup(aId, mName);

    lClone.tmpNameClean = tmpNameClean;

    // A null array stays null in the copy, so the copy recomputes it lazily.
    if (aChannels != null) {
      if (aChannels.length == 0) {
        lClone.aChannels = Helper.EMPTY_INT_ARRAY;
        return lClone;
      }

      lClone.aChannels = aChannels.clone();
    }

    return lClone;
  }

  @Override
  public AbstractItemUpdate update(final ChannelGroup pChannelGroup) {
    // The special groups are never updated from another group.
    if (aId == ALL_ID || aId == TOGGLE_ID) {
      return AbstractItemUpdate.FAILED;
    }

    final AbstractItemUpdate lUpdate = super.update(pChannelGroup);
    if (lUpdate == AbstractItemUpdate.FAILED) {
      return lUpdate;
    }
    AbstractItemUpdate lRval;

    // Stores a copy, so later edits to the argument's array do not leak into this group.
    if (!Arrays.equals(aChannels, pChannelGroup.aChannels)) {
      aChannels = pChannelGroup.aChannels.clone();

      lRval = AbstractItemUpdate.UPDATE;
    } else {
      lRval = lUpdate;
    }

    if (isStreaming != pChannelGroup.isStreaming) {
      isStreaming = pChannelGroup.isStreaming;

      // A change of channels or of the streaming flag forces UPDATE; otherwise the superclass
      // result is passed through.
      lRval = AbstractItemUpdate.UPDATE;
    }

    return lRval;
  }

  public EditChannelGroup edit() {
    return new EditChannelGroup(this);
  }

  @Override
  void toJSONObject(final JSONObject pJSONObject) throws JSONException {
    super.toJSONObject(pJSONObject);
    pJSONObject.put("id", aId);
    if(isStreaming){
    	pJSONObject.put(PROP_IS_STREAMING, 1);
    }

    final int[] lChannels = getChannels();
    if (lChannels != null && lChannels.length > 0) {
      final JSONArray lJSONArray = new JSONArray();

      for (final int lChannel : getChannels()) {
        lJSONArray.put(lChannel);
      }

      pJSONObject.put(PROP_CHANNELS, lJSONArray);
    } else {
      pJSONObject.put(PROP_CHANNELS, new JSONArray());
    }
  }

  /**
   * Sets the session of this ChannelGroup. Only ALL_MAIN, ALL_USER ALL_MASKED, or MASKED special channel groups are allowed to be set.
   */
  public void setSession(final AbstractSession pSession) {
    // A null session, or any group other than ALL_MAIN, ALL_USER or a masked one, is rejected.
    if (pSession == null || (ALL_MAIN != this && ALL_USER != this && !aMasked)) {
      throw new IllegalArgumentException(pSession == null ? "setSession called with null param" : "setSession called on invalid ChannelGroupId, " + this.aId);
    }

    if (ALL_MAIN == this) {
      final DataSetObservable lDataSetObservable = pSession.getMainChannelGroupObservable(aId);
      // Each observer clears the cache and forwards the change to the group's own observable, so
      // its listeners refetch the channels.
      pSession.aMainChannelGroupsObservable.registerObserver(new DataSetObserver() {

        @Override
        public void onChanged() {
          ChannelGroup.this.aChannels = null;
          lDataSetObservable.notifyChanged();
        }
      });
    } else if (ALL_USER == this) {
      final DataSetObservable lDataSetObservable = pSession.getUserChannelGroupObservable(aId);
      pSession.aUserChannelGroupsObservable.registerObserver(new DataSetObserver() {

        @Override
        public void onChanged() {
          ChannelGroup.this.aChannels = null;
          lDataSetObservable.notifyChanged();
        }
      });
    } else if (aMasked) {      
      final DataSetObservable lDataSetObservable = pSession.getMaskedChannelGroupObservable(aId);
      final DataSetObserver lDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
          ChannelGroup.this.aChannels = null;
          lDataSetObservable.notifyChanged();
        }
      };
      pSession.aMaskedChannelGroupsObservable.registerObserver(lDataSetObserver);
	  // The masked group also listens to the user list, because its channels are derived from
	  // ALL_USER.
	  pSession.aUserChannelGroupsObservable.registerObserver(lDataSetObserver);
    }
    // Drops any cached array so the next getChannels reads from this session.
    aChannels = null;
  }

  public boolean retain(final Channel[] pChannels) {
    return retain(Channel.unmapItems(pChannels));
  }

  /**
   * Keeps only the ids that are in pChannels, in their current order, and returns true if any were
   * removed. A null argument changes nothing and returns false. For example, [4,8,2] retained
   * against [2,4] becomes [4,2]. aChannels must be non-null.
   */
  public boolean retain(final int[] pChannels) {
    boolean lResult = false;

    if (pChannels != null) {
      int lLength = aChannels.length;
      for (int i = 0; i < lLength; i++) {
        final int lChannelId = aChannels[i];
        int j;
        for (j = 0; j < pChannels.length; j++) {
          if (pChannels[j] == lChannelId) {
            break;
          }
        }

        if (j == pChannels.length) {
          // Shifts the rest left over the removed id; i-- rechecks the value moved into slot i.
          System.arraycopy(aChannels, i + 1, aChannels, i, lLength - i - 1);
          i--;
          lLength--;
        }
      }

      // lResult records whether the length shrank, and the array is trimmed only in that case.
      if (lResult = lLength != aChannels.length) {
        aChannels = Helper.resize(aChannels, lLength);
      }
    }

    return lResult;
  }

  public boolean isMasked() {
	return aMasked;
  }

  public boolean containsStreamingChannelsOnly() {
	// A group with no channels does not count as streaming-only.
	if(getChannels().length == 0){
		return false;
	}
	for (final int lChannelId : getChannels()) {
		// Every channel id must be reported as streaming by AbstractSession; the first one that is
		// not returns false.
		if(!AbstractSession.isStreamingChannel(lChannelId))
			return false;
	}
	return true;
  }
}
