/*
 * Holds app-wide session state as a single shared instance: the channel and genre lists, three
 * families of channel groups (main, user favourites, masked), an editable copy of the favourites
 * and the user profile, coupon and limit settings, and a static ad config with its listeners.
 * Static accessors read through sInstance and return empty arrays, null or false when no instance
 * exists yet. A current mode decides which family's observable feeds the shared
 * aCurrentChannelGroupsObserver, so listeners on aCurrentChannelGroupsObservable follow the active
 * family; the mode flag is kept in the "local" shared preferences. Favourites are edited on a
 * lazily built copy that can be snapshotted and rolled back, then written back by
 * commitEditUserChannelGroups, which saves through the session handler and notifies observers.
 */
package de.evlator.gong.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.SparseArray;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.AbstractItemUpdate;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.IAppAdDataListener;
import de.evlator.gong.model.UserProfile;
import de.evlator.httpx.HttpClient;
import de.evlator.util.ArrayUtil;

import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

abstract public class AbstractSession {

	/**
	 * Asks the application to create the session only while none is registered. The constructor
	 * below is what stores sInstance, so if creation did not run that constructor the check after
	 * the call throws IllegalStateException instead of returning null.
	 */
	public static final AbstractSession getInstance() {
		if (sInstance == null) {
			AbstractApplication.createSessionImpl(AbstractApplication.getInstance());
		}

		// Reads the field once so the null check and the returned value are the same reference.
		final AbstractSession session = sInstance;
		if (session == null) {
			throw new IllegalStateException("Missing session instance");
		}
		return session;
	}

	// ##################
	// ##
	// ## Kanäle von GO
	// ##
	// ##################

	static String sDataRequestUrl;
	static String sDataRequestUrlQS;
	/**
	 * Default batch size, package-visible and mutable; getChannelsPerRequest returns whatever
	 * value it holds at call time.
	 */
	static int sChannelsPerRequest = 20;
	public static String sMngId;
	protected static AbstractSession sInstance;

	//banner ad
	private static JSONObject sAppDataAdConfig;
	/**
	 * Listeners are notified by index from last to first, so a listener that removes itself during
	 * its callback does not shift the entries still to be visited.
	 */
	private static final CopyOnWriteArrayList<IAppAdDataListener> appAdDataListener = new CopyOnWriteArrayList<>();

	public static JSONObject getAppDataAdConfig() {
		return sAppDataAdConfig;
	}

	/**
	 * Notifies only when the reference changes: passing the same object or null twice in a row
	 * fires nothing, while a new but equal JSONObject still notifies every listener.
	 */
	public static void setAppDataAdConfig(JSONObject adConfig) {
		final JSONObject oldConfig = sAppDataAdConfig;
		sAppDataAdConfig = adConfig;
		if (oldConfig != adConfig) {
			for (int i = appAdDataListener.size() - 1; i >= 0; i--) {
				appAdDataListener.get(i).onAppAdDataChanged();
			}
		}
	}

	/**
	 * Ignores null and listeners already registered, so each listener is called at most once per
	 * change.
	 */
	public static void addAppAdDataListener(final IAppAdDataListener listener) {
		if (listener != null && !appAdDataListener.contains(listener)) {
			appAdDataListener.add(listener);
		}
	}

	public static void removeAppAdDataListener(final IAppAdDataListener listener) {
		if (listener != null) {
			appAdDataListener.remove(listener);
		}
	}

	/**
	 * Returns the instance's own array rather than a copy, or Channel.EMPTY before any session
	 * exists.
	 */
	public static Channel[] getChannels() {
		return sInstance == null ? Channel.EMPTY : sInstance.aChannels;
	}

	/**
	 * Ids of zero or below short-circuit to null without searching the channel array.
	 */
	public static Channel getChannelById(final int cid) {
		return (cid <= 0 || sInstance == null) ? null : Channel
				.findItem(cid, sInstance.aChannels);
	}

	public static Channel[] getStreamingChannels() {
		return sInstance == null ? Channel.EMPTY : sInstance.aStreamingChannels;
	}

	/**
	 * Unlike getChannelById, only zero is excluded here; negative ids are still searched and
	 * normally yield false.
	 */
	public static boolean isStreamingChannel(final int cid) {
		return cid != 0 && sInstance != null && Channel.findItemPosition(cid, sInstance.aStreamingChannels) >= 0;
	}

	public static int getChannelsPerRequest() {
		return sChannelsPerRequest;
	}

	/**
	 * Both channel arrays start as Channel.EMPTY, so the static getters above return an empty
	 * array rather than null before any data arrives.
	 */
	Channel[] aChannels = Channel.EMPTY;
	Channel[] aStreamingChannels = Channel.EMPTY;
	/**
	 * Uses the stripped observable so that a call to unregisterAll leaves registered observers in
	 * place.
	 */
	public final DataSetObservable aChannelsObservable = new StrippedDataSetObservable();
	String aChannelBasePath;
	boolean aOnlineAppData;
	boolean aCouponSupportEnabled;
	boolean aRatingPopupEnabled;
	boolean aCouponIsValid;
	long aCouponValidTimeout;

	// ##################
	// ##
	// ## Genres von GO
	// ##
	// ##################

	public static ChannelGroup getMainChannelGroupById(final int gid) {
		return sInstance == null ? null : ChannelGroup
				.findItem(gid, sInstance.aMainChannelGroups);
	}

	public static Genre[] getGenres() {
		return sInstance == null ? Genre.EMPTY : sInstance.aGenres;
	}

	public static Genre getGenreById(final int gid) {
		return (gid <= 0 || sInstance == null) ? null : Genre.findItem(gid,
				sInstance.aGenres);
	}

	Genre[] aGenres = Genre.EMPTY;
	public final DataSetObservable aGenresObservable = new StrippedDataSetObservable();
	String aGenreBasePath;

	// ##################
	// ##
	// ## Kanalgruppen von GO
	// ##
	// ## Es gibt mehrere Modi der Anzeige von Sendungen:
	// ##
	// ## 1. manuelle Favoriten
	// ## 2. gesperrte Plätze
	// ## 3. Kanalgruppen
	// ## 4. Genres (wird mit TYPE_CHANNEL_GROUP_MAIN gemeinsam behandelt!)
	// ##
	// ## Intern werden zu jedem Typ alle Datenstrukturen verwaltet
	// ##
	// ## Alle Favoriten und "alle" Kanäle sind immer vorhanden
	// ##
	// ##################

	private static final int TYPE_CHANNEL_GROUP_MAIN = 0;
	/**
	 * These three values are stored in aCurrentChannelGroupsType and also form the suffix of the
	 * preference key "lastSelectedChannelGroup_Mode_<type>", so changing them would detach stored
	 * selections from their mode.
	 */
	private static final int TYPE_CHANNEL_GROUP_USER = 1;
	private static final int TYPE_CHANNEL_GROUP_MASKED = 2;

	// ##################
	// ##
	// ## Kanalgruppen von GO
	// ##
	// ##################

	ChannelGroup[] aMainChannelGroups = ChannelGroup.EMPTY;
	/**
	 * Returned by getCurrentAllChannelGroups while main mode is active; it starts as
	 * EMPTY_ALL_MAIN rather than EMPTY.
	 */
	ChannelGroup[] aMainAllChannelGroups = ChannelGroup.EMPTY_ALL_MAIN;
	public final DataSetObservable aMainChannelGroupsObservable = new StrippedDataSetObservable();
	final SparseArray<DataSetObservable> aMainChannelGroupChannelObservables = new SparseArray<DataSetObservable>();

	// ##################
	// ##
	// ## Kanalgruppen vom Benutzer (Favoriten 1-9)
	// ##
	// ##################

	ChannelGroup[] aUserChannelGroups = ChannelGroup.EMPTY;
	/**
	 * Null marks the cache of non-empty favourites as stale; getUserAllChannelGroups rebuilds it,
	 * and the observer registered in the constructor clears it whenever
	 * aUserChannelGroupsObservable reports a change.
	 */
	ChannelGroup[] aUserAllChannelGroups = null;
	public final DataSetObservable aUserChannelGroupsObservable = new StrippedDataSetObservable();
	final SparseArray<DataSetObservable> aUserChannelGroupChannelObservables = new SparseArray<DataSetObservable>();

	public final DataSetObservable aEditUserChannelGroupsObservable = new StrippedDataSetObservable();
	protected final SparseArray<DataSetObservable> aEditUserChannelGroupChannelObservables = new SparseArray<DataSetObservable>();
	/**
	 * Null means no edit session is open; getEditUserChannelGroups creates it on demand. The
	 * snapshot is only set by snapshotEditUserChannelGroups and is cleared by rollback and commit.
	 */
	EditChannelGroup[] aEditUserChannelGroups = null;
	EditChannelGroup[] aEditUserChannelGroupsSnapshot = null;

	// ##################
	// ##
	// ## User Profile von GO
	// ##
	// ##################
	final DataSetObservable aEditUserProfileObservable = new StrippedDataSetObservable();
	EditUserProfile aEditUserProfile = null;
	UserProfile aUserProfile;

	// ##################
	// ##
	// ## Gesperrte Kanäle von IR
	// ##
	// ##################

	ChannelGroup[] aMaskedChannelGroups = ChannelGroup.EMPTY;
	ChannelGroup[] aMaskedAllChannelGroups = ChannelGroup.EMPTY_ALL_MASKED;
	public final DataSetObservable aMaskedChannelGroupsObservable = new StrippedDataSetObservable();
	final SparseArray<DataSetObservable> aMaskedChannelGroupChannelObservables = new SparseArray<DataSetObservable>();

	// ##################
	// ##
	// ## Aktueller Kanalgruppen-Modus
	// ##
	// ##################

	private int aCurrentChannelGroupsType = TYPE_CHANNEL_GROUP_MAIN;
	public final DataSetObservable aCurrentChannelGroupsModeObservable = new StrippedDataSetObservable();
	public final DataSetObservable aCurrentChannelGroupsObservable = new StrippedDataSetObservable();
	/**
	 * Forwards change and invalidation events to aCurrentChannelGroupsObservable; the switch
	 * methods keep it registered on exactly one family's observable, the one matching
	 * aCurrentChannelGroupsType.
	 */
	private final DataSetObserver aCurrentChannelGroupsObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			aCurrentChannelGroupsObservable.notifyChanged();
		}

		@Override
		public void onInvalidated() {
			aCurrentChannelGroupsObservable.notifyInvalidated();
		}
	};

	private SessionHandler aSessionHandler;
	final Context aContext;

	// ##################
	// ##
	// ## Instanzmethoden
	// ##
	// ## ###############

	protected AbstractSession(final Context cxt) {
		// The first session constructed becomes the shared instance; later instances still
		// initialise their own fields but leave sInstance pointing at the first one.
		if (sInstance == null) {
			synchronized (AbstractSession.class) {
				if (sInstance == null) {
					sInstance = this;
				}
			}
		}

		// Prefers the application context so the long-lived session does not hold on to a
		// shorter-lived context such as an activity.
		aContext = cxt.getApplicationContext() != null ? cxt.getApplicationContext() : cxt;
		// The mode field starts as main, so the forwarding observer is attached to the main
		// observable to match; the switch methods rely on this pairing when they unregister it.
		aMainChannelGroupsObservable.registerObserver(aCurrentChannelGroupsObserver);
		// Clearing the cached filtered list on every user-group change makes the next
		// getUserAllChannelGroups call rebuild it from the current favourites.
		aUserChannelGroupsObservable.registerObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				aUserAllChannelGroups = null;
			}
		});

		// Hands this session to the three shared "all" groups.
		ChannelGroup.ALL_MAIN.setSession(this);
		ChannelGroup.ALL_USER.setSession(this);
		ChannelGroup.ALL_MASKED.setSession(this);
	}

	public final Context getContext() {
		return aContext;
	}

	// ##################
	// ##
	// ## Stubs für Daten vom IR
	// ##
	// ##################

	public void setIRData(final String data, final boolean firstLoad) {
	}

	// ##################
	// ##
	// ## Aktueller Kanalgruppen-Modus
	// ##
	// ##################

	public final Genre getGenre(final int gid) {
		// Unlike the static getGenreById, this does not short-circuit for ids of zero or below but
		// searches aGenres directly.
		return Genre.findItem(gid, aGenres);
	}

	public final boolean isCurrentMainChannelGroups() {
		return aCurrentChannelGroupsType == TYPE_CHANNEL_GROUP_MAIN;
	}

	public final boolean isCurrentUserChannelGroups() {
		return aCurrentChannelGroupsType == TYPE_CHANNEL_GROUP_USER;
	}

	public static boolean isCurrentUserChannelGroups_() {
		return sInstance != null && sInstance.aCurrentChannelGroupsType == TYPE_CHANNEL_GROUP_USER;
	}

	public static ChannelGroup getCurrentChannelGroupById(final int gid) {
		return sInstance == null ? null : ChannelGroup
				.findItem(gid, sInstance.getCurrentAllChannelGroups());
	}

	/**
	 * Persists the mode by default; the two-argument form lets callers switch without writing the
	 * preference.
	 */
	public final boolean switchCurrentToMain() {
		return switchCurrentToMain(true);
	}

	/**
	 * Moves the forwarding observer from the old family to main before updating the type, then
	 * fires the mode notification and the group notification in that order. Returns false and
	 * fires nothing when main is already active.
	 */
	public final boolean switchCurrentToMain(final boolean save) {
		if (aCurrentChannelGroupsType != TYPE_CHANNEL_GROUP_MAIN) {
			if (aCurrentChannelGroupsType == TYPE_CHANNEL_GROUP_USER) {
				aUserChannelGroupsObservable.unregisterObserver(aCurrentChannelGroupsObserver);
			} else if (aCurrentChannelGroupsType == TYPE_CHANNEL_GROUP_MASKED) {
				aMaskedChannelGroupsObservable.unregisterObserver(aCurrentChannelGroupsObserver);
			}
			aMainChannelGroupsObservable.registerObserver(aCurrentChannelGroupsObserver);
			aCurrentChannelGroupsType = TYPE_CHANNEL_GROUP_MAIN;
			if (save) {
				// Mode 0 is the same value as Context.MODE_PRIVATE used elsewhere in this class.
				aContext.getSharedPreferences("local", 0).edit()
						.putBoolean("userChannelGroupMode", false).apply();
			}
			aCurrentChannelGroupsModeObservable.notifyChanged();
			aCurrentChannelGroupsObservable.notifyChanged();
			return true;
		}
		return false;
	}

	/**
	 * Id 0 stands for the ALL_MAIN group; other ids are searched only in the main groups, not in
	 * the "all" array.
	 */
	public static ChannelGroup getMainChannelGroup_(final int gid) {
		return gid == 0 ? ChannelGroup.ALL_MAIN : ChannelGroup
				.findItem(gid, sInstance == null ? ChannelGroup.EMPTY
						: sInstance.aMainChannelGroups);
	}

	/**
	 * Wechselt den aktuellen Modus in den User-Modus (Favoriten).
	 * <p>
	 * Diese Methode wechselt nicht, wenn Favoriten leer sind.
	 *
	 * @return <tt>true</tt>, wenn der Modus gewechselt wurde.
	 */
	public final boolean switchCurrentToUser() {
		// Refuses to switch when no favourite holds any channel, so user mode is never entered
		// with nothing to show; the previous mode and its observer stay untouched.
		if (aCurrentChannelGroupsType != TYPE_CHANNEL_GROUP_USER
				&& !isUserChannelGroupsEmpty()) {
			if (aCurrentChannelGroupsType == TYPE_CHANNEL_GROUP_MAIN) {
				aMainChannelGroupsObservable.unregisterObserver(aCurrentChannelGroupsObserver);
			} else if (aCurrentChannelGroupsType == TYPE_CHANNEL_GROUP_MASKED) {
				aMaskedChannelGroupsObservable.unregisterObserver(aCurrentChannelGroupsObserver);
			}
			aUserChannelGroupsObservable.registerObserver(aCurrentChannelGroupsObserver);
			aCurrentChannelGroupsType = TYPE_CHANNEL_GROUP_USER;
			// Unlike switchCurrentToMain, this always writes the flag.
			aContext.getSharedPreferences("local", 0).edit()
					.putBoolean("userChannelGroupMode", true).apply();
			aCurrentChannelGroupsModeObservable.notifyChanged();
			aCurrentChannelGroupsObservable.notifyChanged();
			return true;
		}
		return false;
	}

	/**
	 * Wechselt in den Modus für gesperrte Kanäle.
	 *
	 * @return <tt>true</tt>, wenn der Modus gewechselt wurde.
	 */
	public final boolean switchCurrentToMasked() {
		if (aCurrentChannelGroupsType != TYPE_CHANNEL_GROUP_MASKED) {
			if (aCurrentChannelGroupsType == TYPE_CHANNEL_GROUP_USER) {
				aUserChannelGroupsObservable.unregisterObserver(aCurrentChannelGroupsObserver);
			} else if (aCurrentChannelGroupsType == TYPE_CHANNEL_GROUP_MAIN) {
				aMainChannelGroupsObservable.unregisterObserver(aCurrentChannelGroupsObserver);
			}
			aMaskedChannelGroupsObservable.registerObserver(aCurrentChannelGroupsObserver);
			aCurrentChannelGroupsType = TYPE_CHANNEL_GROUP_MASKED;
			// Masked mode writes false for the user-mode flag, so after leaving masked mode a
			// later refreshCurrentMode chooses main.
			aContext.getSharedPreferences("local", 0).edit()
					.putBoolean("userChannelGroupMode", false).apply();
			aCurrentChannelGroupsModeObservable.notifyChanged();
			aCurrentChannelGroupsObservable.notifyChanged();
			return true;
		}
		return false;
	}

	/**
	 * The key depends on the active mode, e.g. in user mode (1) it is
	 * "lastSelectedChannelGroup_Mode_1", so each mode remembers its own selection. Passing null
	 * deletes the key, after which getLastChosenChannelGroup returns -1.
	 */
	public final void saveChannelGroup(final ChannelGroup channelGroup) {

		final SharedPreferences.Editor editor = aContext.getSharedPreferences("local", Context.MODE_PRIVATE).edit();

		final String key = "lastSelectedChannelGroup_Mode_" + aCurrentChannelGroupsType;

		if (channelGroup == null) {
			editor.remove(key);
		} else {
			editor.putInt(key, channelGroup.getId());
		}
		editor.apply();
	}

	public final int getLastChosenChannelGroup() {
		// Returns -1 when nothing was stored for the active mode.
		return aContext.getSharedPreferences("local", Context.MODE_PRIVATE).getInt("lastSelectedChannelGroup_Mode_" + aCurrentChannelGroupsType, -1);
	}

	/**
	 * Does nothing while masked mode is active. The flag defaults to true, so without a stored
	 * value user mode is tried; if all favourites are empty that switch returns false and the mode
	 * stays as it was, with no fallback to main.
	 */
	public final void refreshCurrentMode() {
		if (aCurrentChannelGroupsType != TYPE_CHANNEL_GROUP_MASKED) {
			if (aContext.getSharedPreferences("local", 0).getBoolean("userChannelGroupMode", true)) {
				switchCurrentToUser();
			} else {
				switchCurrentToMain();
			}
		}
	}

	/**
	 * The default branch only covers values outside the three constants, which the private switch
	 * methods never assign.
	 */
	public final ChannelGroup[] getCurrentChannelGroups() {
		switch (aCurrentChannelGroupsType) {
			case TYPE_CHANNEL_GROUP_MAIN:
				return getMainChannelGroups();
			case TYPE_CHANNEL_GROUP_USER:
				return getUserChannelGroups();
			case TYPE_CHANNEL_GROUP_MASKED:
				return getMaskedChannelGroups();
			default:
				return ChannelGroup.EMPTY;
		}
	}

	/**
	 * In user mode this is the filtered list from getUserAllChannelGroups, so favourites without
	 * channels cannot be found through it.
	 */
	public final ChannelGroup[] getCurrentAllChannelGroups() {
		switch (aCurrentChannelGroupsType) {
			case TYPE_CHANNEL_GROUP_MAIN:
				return getMainAllChannelGroups();
			case TYPE_CHANNEL_GROUP_USER:
				return getUserAllChannelGroups();
			case TYPE_CHANNEL_GROUP_MASKED:
				return getMaskedAllChannelGroups();
			default:
				return ChannelGroup.EMPTY;
		}
	}

	/**
	 * Searches the current mode's "all" array; in user mode a favourite with no channels yields
	 * null.
	 */
	public final ChannelGroup getCurrentChannelGroup(final int gid) {
		return ChannelGroup.findItem(gid, getCurrentAllChannelGroups());
	}

	/**
	 * Returns null for ids that do not resolve to a group in the active mode, as the per-family
	 * getters below do.
	 */
	final DataSetObservable getCurrentChannelGroupObservable(final int gid) {
		switch (aCurrentChannelGroupsType) {
			case TYPE_CHANNEL_GROUP_MAIN:
				return getMainChannelGroupObservable(gid);
			case TYPE_CHANNEL_GROUP_USER:
				return getUserChannelGroupObservable(gid);
			case TYPE_CHANNEL_GROUP_MASKED:
				return getMaskedChannelGroupObservable(gid);
			default:
				return null;
		}
	}

	/**
	 * In user mode with two or more non-empty favourites this is ALL_USER, with exactly one it is
	 * that favourite, and with none it is null.
	 */
	public ChannelGroup getCurrentDefaultChannelGroup() {
		final ChannelGroup[] channelGroups = getCurrentAllChannelGroups();
		return channelGroups == null || channelGroups.length <= 0 ? null
				: channelGroups[0];
	}

	// ##################
	// ##
	// ## Kanalgruppen von IR
	// ##
	// ##################

	public final ChannelGroup[] getMaskedChannelGroups() {
		// Returns the stored array itself; id 0 is served separately by getMaskedChannelGroup.
		return aMaskedChannelGroups;
	}

	public final ChannelGroup[] getMaskedAllChannelGroups() {
		return aMaskedAllChannelGroups;
	}

	public final ChannelGroup getMaskedChannelGroup(final int gid) {
		return (gid == 0) ? ChannelGroup.ALL_MASKED : ChannelGroup.findItem(
				gid, aMaskedChannelGroups);
	}

	/**
	 * Creates a per-group observable on first request, but only for ids that resolve to a group;
	 * unknown ids return null and nothing is stored. Id 0 always resolves to ALL_MASKED. An
	 * observable once created stays in the map even if its group later disappears.
	 */
	public final DataSetObservable getMaskedChannelGroupObservable(final int gid) {
		DataSetObservable observable = aMaskedChannelGroupChannelObservables
				.get(gid);
		if (observable == null && getMaskedChannelGroup(gid) != null) {
			aMaskedChannelGroupChannelObservables.put(gid,
					observable = new StrippedDataSetObservable());
		}

		return observable;
	}

	// ##################
	// ##
	// ## Kanalgruppen von GO
	// ##
	// ##################

	public final ChannelGroup[] getMainChannelGroups() {
		return aMainChannelGroups;
	}

	public final ChannelGroup[] getMainAllChannelGroups() {
		return aMainAllChannelGroups;
	}

	public final ChannelGroup getMainChannelGroup(final int gid) {
		return (gid == 0) ? ChannelGroup.ALL_MAIN : ChannelGroup.findItem(gid,
				aMainChannelGroups);
	}

	/**
	 * Same lazy creation as for masked groups: id 0 maps to ALL_MAIN, unknown ids get null and no
	 * map entry.
	 */
	public final DataSetObservable getMainChannelGroupObservable(final int gid) {
		DataSetObservable observable = aMainChannelGroupChannelObservables
				.get(gid);
		if (observable == null && getMainChannelGroup(gid) != null) {
			aMainChannelGroupChannelObservables.put(gid,
					observable = new StrippedDataSetObservable());
		}

		return observable;
	}

	// ##################
	// ##
	// ## Kanalgruppen vom Benutzer (Favoriten)
	// ##
	// ##################

	/**
	 * Gibt <tt>true</tt> zurück, wenn kein Benutzerfavorit Kanäle enthält.
	 * <p>
	 * "Leere" Favoriten, also solche ohne Kanäle, werden nicht als existent
	 * gewertet.
	 *
	 * @return <tt>true</tt>, wenn kein Favorit Kanäle enthält.
	 */
	public boolean isUserChannelGroupsEmpty() {
		// Checks the committed favourites only; an open edit session is not considered, see
		// isEditChannelGroupsEmpty for that.
		final ChannelGroup[] groups = getUserChannelGroups();
		for (final ChannelGroup group : groups) {
			if (group.getChannels().length > 0)
				return false;
		}
		return true;
	}

	public static boolean isUserChannelGroupsEmpty_() {
		return sInstance == null || sInstance.isUserChannelGroupsEmpty();
	}

	/**
	 * Id 0 always maps to ALL_USER; other ids are searched in the filtered list, so favourites
	 * without channels are not found.
	 */
	public static ChannelGroup getUserChannelGroup_(final int gid) {
		return gid == 0 ? ChannelGroup.ALL_USER : ChannelGroup
				.findItem(gid, sInstance == null ? ChannelGroup.EMPTY
						: sInstance.getUserAllChannelGroups());
	}

	public ChannelGroup[] getUserChannelGroups() {
		return aUserChannelGroups;
	}

	/**
	 * Rebuilds the cache when stale. If ALL_USER has no channels the result is EMPTY. Otherwise
	 * favourites with channels are counted: for [A with 3 channels, B with 0, C with 5] the count
	 * is 2 and the result is [ALL_USER, A, C]; with exactly one such favourite the result is just
	 * that favourite, without ALL_USER. The result stays cached until the user observable fires.
	 */
	public ChannelGroup[] getUserAllChannelGroups() {
		ChannelGroup[] groups = aUserAllChannelGroups;

		if (groups == null) {
			if (ChannelGroup.ALL_USER.getChannels().length > 0) {
				int cntChannelGroups = 0, nodeDefaultChannelGroup = -1;
				for (int i = 0; i < aUserChannelGroups.length; i++) {
					if (aUserChannelGroups[i].getChannels().length > 0) {
						nodeDefaultChannelGroup = i;
						cntChannelGroups++;
					}
				}
				if (cntChannelGroups == 1) {
					return aUserAllChannelGroups = new ChannelGroup[]{aUserChannelGroups[nodeDefaultChannelGroup]};
				} else if (cntChannelGroups > 0) {
					groups = aUserAllChannelGroups = new ChannelGroup[cntChannelGroups + 1];
					groups[0] = ChannelGroup.ALL_USER;
					// The j bound keeps writes inside the array sized from the count taken in the
					// first loop.
					for (int i = 0, j = 1; i < aUserChannelGroups.length && j < groups.length; i++) {
						if (aUserChannelGroups[i].getChannels().length > 0) {
							groups[j++] = aUserChannelGroups[i];
						}
					}
					return groups;
				}
			}
			groups = aUserAllChannelGroups = ChannelGroup.EMPTY;
		}

		return groups;
	}

	/**
	 * Id 0 yields ALL_USER even when the filtered list omits it, as happens when only one
	 * favourite has channels.
	 */
	public final ChannelGroup getUserChannelGroup(final int gid) {
		return (gid == 0) ? ChannelGroup.ALL_USER : ChannelGroup.findItem(gid,
				getUserAllChannelGroups());
	}

	/**
	 * Lazy per-group observable; unknown ids, including favourites without channels, get null and
	 * no map entry.
	 */
	public final DataSetObservable getUserChannelGroupObservable(final int gid) {
		DataSetObservable observable = aUserChannelGroupChannelObservables
				.get(gid);
		if (observable == null && getUserChannelGroup(gid) != null) {
			aUserChannelGroupChannelObservables.put(gid,
					observable = new StrippedDataSetObservable());
		}

		return observable;
	}

	// ##################
	// ##
	// ## User Profile von GO
	// ##
	// ##################

	public final EditUserProfile getEditUserProfile() {
		// Creates the edit copy once from the current profile; while no profile exists it returns
		// null and retries on the next call.
		if (aEditUserProfile == null) {
			final UserProfile aUserProfile = getUserProfile();
			if (aUserProfile != null) {
				aEditUserProfile = aUserProfile.edit();
			}
		}
		return aEditUserProfile;
	}

	public final boolean isEditUserProfileDirty() {
		return aEditUserProfile != null && aEditUserProfile.isDirty();
	}

	/**
	 * The edit object is kept after commit, so later calls to getEditUserProfile return the same
	 * instance.
	 */
	public final boolean commitEditUserProfile() {
		if (aEditUserProfile != null) {
			aEditUserProfile.commit();
			return true;
		}
		return false;
	}

	// ##################
	// ##
	// ## Favoriten bearbeiten (maximal 9)
	// ##
	// ##################

	public boolean canAddEditUserChannelGroup() {
		// Caps favourites at nine, counting the edit copy while one exists and the committed list
		// otherwise.
		if (aEditUserChannelGroups != null) {
			return aEditUserChannelGroups.length < 9;
		}
		return aUserChannelGroups.length < 9;
	}

	/**
	 * Picks the lowest free id from 1 to 9 and appends the new group at the end; with ids 1, 2 and
	 * 4 present it creates id 3. getEditUserChannelGroup has already built the edit copy, so the
	 * array is non-null at the copy step. Returns null when nine groups exist.
	 */
	public EditChannelGroup newEditUserChannelGroup() {
		if (canAddEditUserChannelGroup()) {
			for (int i = 1; i <= 9; i++) {
				if (getEditUserChannelGroup(i) == null) {
					final EditChannelGroup[] groups = new EditChannelGroup[aEditUserChannelGroups.length + 1];
					System.arraycopy(aEditUserChannelGroups, 0, groups, 0, aEditUserChannelGroups.length);
					groups[aEditUserChannelGroups.length] = EditChannelGroup.newInstance(i);
					aEditUserChannelGroups = groups;
					aEditUserChannelGroupsObservable.notifyChanged();
					return groups[groups.length - 1];
				}
			}
		}
		return null;
	}

	/**
	 * Moves the group with id gid to index position and shifts the groups in between. For ids
	 * [1,2,3,4], gid 4 and position 1, entries 1..2 shift right to give [1,2,2,3], then index 1
	 * becomes 4: [1,4,2,3]. Returns false when gid is already there or absent; position must be a
	 * valid index.
	 */
	public boolean sortEditUserChannelGroup(final int gid, final int position) {
		final EditChannelGroup[] groups = getEditUserChannelGroups();

		if (groups[position].getId() != gid) {
			for (int nodePos = 0; nodePos < groups.length; nodePos++) {
				if (groups[nodePos].getId() == gid) {
					final EditChannelGroup group = groups[nodePos];
					if (nodePos > position) {
						System.arraycopy(groups, position, groups,
								position + 1, nodePos - position);
					} else {
						System.arraycopy(groups, nodePos + 1, groups, nodePos,
								position - nodePos);
					}
					groups[position] = group;
					aEditUserChannelGroupsObservable.notifyChanged();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looking up through getEditUserChannelGroups ensures the edit copy exists before it is
	 * shortened. Removing the last group leaves EditChannelGroup.EMPTY.
	 */
	public boolean removeEditUserChannelGroup(final int gid) {
		final int i = EditChannelGroup.findItemPosition(gid,
				getEditUserChannelGroups());
		if (i >= 0) {
			if (aEditUserChannelGroups.length == 1) {
				aEditUserChannelGroups = EditChannelGroup.EMPTY;
			} else {
				aEditUserChannelGroups = ArrayUtil.remove(aEditUserChannelGroups, i, 1);
			}
			aEditUserChannelGroupsObservable.notifyChanged();
			return true;
		}
		return false;
	}

	/**
	 * With no edit session this still installs an empty edit copy and notifies, so clearing always
	 * opens an edit session; it returns false only when the copy is already empty.
	 */
	public boolean clearEditUserChannelGroups() {
		if (aEditUserChannelGroups == null
				|| aEditUserChannelGroups.length > 0) {
			aEditUserChannelGroups = EditChannelGroup.EMPTY;
			aEditUserChannelGroupsObservable.notifyChanged();
			return true;
		}
		return false;
	}

	/**
	 * Treats a missing edit copy as empty, as well as one whose groups all lack channels.
	 */
	public boolean isEditChannelGroupsEmpty() {
		if (aEditUserChannelGroups != null)
			for (final EditChannelGroup group : aEditUserChannelGroups) {
				if (group.getChannels().length > 0)
					return false;
			}
		return true;
	}

	/**
	 * Builds the edit copy lazily from edit() on each committed favourite, keeping their order;
	 * the copy then persists until commit or a rollback without snapshot.
	 */
	public final EditChannelGroup[] getEditUserChannelGroups() {
		final EditChannelGroup[] groups = aEditUserChannelGroups;
		if (groups == null) {
			aEditUserChannelGroups = new EditChannelGroup[aUserChannelGroups.length];
			for (int i = 0; i < aEditUserChannelGroups.length; i++) {
				aEditUserChannelGroups[i] = aUserChannelGroups[i].edit();
			}
		}
		return aEditUserChannelGroups;
	}

	public final EditChannelGroup getEditUserChannelGroup(final int gid) {
		return EditChannelGroup.findItem(gid, getEditUserChannelGroups());
	}

	public final DataSetObservable getEditUserChannelGroupObservable(final int gid) {
		DataSetObservable observable = aEditUserChannelGroupChannelObservables
				.get(gid);
		if (observable == null && getEditUserChannelGroup(gid) != null) {
			aEditUserChannelGroupChannelObservables.put(gid,
					observable = new StrippedDataSetObservable());
		}

		return observable;
	}

	/**
	 * Dirty when the count differs, when ids differ at any position (reordering) or when any group
	 * reports its own changes; with no edit session it is false.
	 */
	public final boolean isEditUserChannelGroupsDirty() {
		if (aEditUserChannelGroups == null) {
			return false;
		}
		if (aEditUserChannelGroups.length != aUserChannelGroups.length) {
			return true;
		}
		for (int i = 0; i < aEditUserChannelGroups.length; i++) {
			if (aEditUserChannelGroups[i].getId() != aUserChannelGroups[i]
					.getId() || aEditUserChannelGroups[i].isDirty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The per-group observable is notified only if someone has already requested it; the list
	 * observable is always notified on success.
	 */
	public final boolean addEditUserChannelGroupsChannel(final int gid, final int cid) {
		final EditChannelGroup group = getEditUserChannelGroup(gid);

		if (group != null && group.addChannel(cid)) {
			final DataSetObservable observable = aEditUserChannelGroupChannelObservables
					.get(gid);
			if (observable != null) {
				observable.notifyChanged();
			}
			aEditUserChannelGroupsObservable.notifyChanged();
			return true;
		}
		return false;
	}

	public final boolean removeEditUserChannelGroupsChannel(final int gid,
															final int cid) {
		final EditChannelGroup group = getEditUserChannelGroup(gid);

		if (group != null && group.removeChannel(cid)) {
			final DataSetObservable observable = aEditUserChannelGroupChannelObservables
					.get(gid);
			if (observable != null) {
				observable.notifyChanged();
			}
			aEditUserChannelGroupsObservable.notifyChanged();
			return true;
		}
		return false;
	}

	/**
	 * Stops after the first group from which the channel was removed, so other groups that also
	 * hold it keep it.
	 */
	public final boolean removeEditUserChannelGroupsChannel(final int cid) {
		for (final EditChannelGroup group : getEditUserChannelGroups()) {
			if (group.removeChannel(cid)) {
				final DataSetObservable observable = aEditUserChannelGroupChannelObservables
						.get(group.getId());
				if (observable != null) {
					observable.notifyChanged();
				}
				aEditUserChannelGroupsObservable.notifyChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * Cloning through getEditUserChannelGroups also opens an edit session if none exists, so the
	 * snapshot always has something to compare against.
	 */
	public final void snapshotEditUserChannelGroups() {
		aEditUserChannelGroupsSnapshot = EditChannelGroup
				.clone(getEditUserChannelGroups());
	}

	/**
	 * With a snapshot, each current edit group is updated from the snapshot entry at the same
	 * index and observers fire only for groups that changed. Without one, the whole edit copy is
	 * dropped so the next access rebuilds it from the committed favourites.
	 */
	public final void rollbackEditUserChannelGroups() {
		if (aEditUserChannelGroupsSnapshot != null) {
			// Sized by the current edit copy; entries beyond the snapshot's length stay null and
			// never equal UPDATE.
			final AbstractItemUpdate[] updates = new AbstractItemUpdate[aEditUserChannelGroups.length];
			for (int i = 0; i < aEditUserChannelGroupsSnapshot.length; i++) {
				updates[i] = aEditUserChannelGroups[i]
						.update(aEditUserChannelGroupsSnapshot[i]);
			}

			boolean update = false;
			for (int i = 0; i < updates.length; i++) {
				if (updates[i] == AbstractItemUpdate.UPDATE) {
					final DataSetObservable observable = aEditUserChannelGroupChannelObservables
							.get(aEditUserChannelGroups[i].getId());
					if (observable != null) {
						observable.notifyChanged();
					}
					update = true;
				}
			}
			aEditUserChannelGroupsSnapshot = null;
			if (update) {
				aEditUserChannelGroupsObservable.notifyChanged();
			}
		} else if (aEditUserChannelGroups != null) {
			aEditUserChannelGroups = null;
			aEditUserChannelGroupsObservable.notifyChanged();
		}
	}

	/**
	 * Replaces the edit copy with fresh edit copies of the given groups and always notifies. The
	 * returned flag reflects only a change in group count, not changes in contents or order.
	 */
	final boolean updateEditUserChannelGroups(final ChannelGroup[] channelGroups) {
		final EditChannelGroup[] groups = new EditChannelGroup[channelGroups.length];
		boolean changed = getEditUserChannelGroups().length != groups.length;
		for (int i = 0; i < channelGroups.length; i++) {
			groups[i] = channelGroups[i].edit();
		}
		aEditUserChannelGroups = groups;
		aEditUserChannelGroupsObservable.notifyChanged();
		return changed;
	}

	/**
	 * Writes the edit copy back: the committed array is reused when the counts match, otherwise a
	 * new one is made; sources are replaced where they differ, each group is committed, local data
	 * is saved, and observers fire. Returns true when the list or any group changed.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public final boolean commitEditUserChannelGroups() {
		if (aEditUserChannelGroups != null) {
			final AbstractItemUpdate[] updates = new AbstractItemUpdate[aEditUserChannelGroups.length];
			ChannelGroup[] groups = aUserChannelGroups;
			boolean update = aUserChannelGroups.length != aEditUserChannelGroups.length;
			if (update) {
				groups = new ChannelGroup[aEditUserChannelGroups.length];
			}

			for (int i = 0; i < aEditUserChannelGroups.length; i++) {
				final EditChannelGroup group = aEditUserChannelGroups[i];
				if (groups[i] != group.getSource()) {
					groups[i] = aEditUserChannelGroups[i].getSource();
					update = true;
				}
				updates[i] = aEditUserChannelGroups[i].commit();
			}

			// The new list is assigned before saveLocalData is called, so the save runs with the
			// committed favourites in place.
			aUserChannelGroups = groups;

			final SessionHandler handler = getSessionHandler();
			if (handler != null) {
				handler.saveLocalData();
			}


			// Ids are read from aEditUserChannelGroups here, which is why the edit copy is cleared
			// only after this loop.
			for (int i = 0; i < updates.length; i++) {
				if (updates[i] == AbstractItemUpdate.UPDATE) {
					final DataSetObservable observable = aUserChannelGroupChannelObservables
							.get(aEditUserChannelGroups[i].getId());
					if (observable != null) {
						observable.notifyChanged();
					}
					update = true;
				}
			}

			aEditUserChannelGroups = null;
			aEditUserChannelGroupsSnapshot = null;
			if (update) {
				// Firing this also clears the filtered-list cache through the constructor's
				// observer and, in user mode, reaches aCurrentChannelGroupsObservable.
				aUserChannelGroupsObservable.notifyChanged();
			}
			return update;
		}
		return false;
	}

	public UserProfile getUserProfile() {
		return aUserProfile;
	}

	// ##################
	// ##
	// ## Session
	// ##
	// ##################

	public boolean isSessionRefreshRequired() {
		// Without a session handler these methods report false or null instead of failing.
		final SessionHandler handler = getSessionHandler();
		return handler != null && handler.isSessionRefreshRequired();
	}

	public boolean hasSession() {
		final SessionHandler handler = getSessionHandler();
		return handler != null && handler.hasSession();
	}

	public CharSequence getUsername() {
		final SessionHandler handler = getSessionHandler();
		return handler == null ? null : handler.getUsername();
	}

	public CharSequence getPassword() {
		final SessionHandler handler = getSessionHandler();
		return handler == null ? null : handler.getPassword();
	}

	/**
	 * Looked up lazily from the application and retried on each call while the lookup still
	 * returns null.
	 */
	private SessionHandler getSessionHandler() {
		if (aSessionHandler == null) {
			aSessionHandler = AbstractApplication.getSessionHandler(aContext);
		}
		return aSessionHandler;
	}

	public static String getDataRequestUrl() {
		return sDataRequestUrl;
	}

	public static String getDataRequestUrlQS() {
		return sDataRequestUrlQS;
	}

	// ##################
	// ##
	// ## Coupon
	// ##
	// ##################

	public final boolean isCouponSupportEnabled() {
		return aCouponSupportEnabled;
	}

	public final void setCouponSupportEnabled(final boolean couponSupportEnabled) {
		aCouponSupportEnabled = couponSupportEnabled;
	}

	public final void setRatingPopupEnabled(final boolean ratingPopupEnabled) {
		aRatingPopupEnabled = ratingPopupEnabled;
	}

	public final boolean isRatingPopupEnabled() {
		return aRatingPopupEnabled;
	}

	public final boolean hasValidCoupon() {
		return aCouponIsValid;
	}

	/**
	 * Fills the caller's Calendar only while the timeout is positive and later than the server
	 * time; otherwise it is left untouched and false is returned.
	 */
	public boolean getCouponEndDate(final Calendar endDate) {
		if (aCouponValidTimeout > 0
				&& aCouponValidTimeout > HttpClient.getServerTime()) {
			endDate.setTimeInMillis(aCouponValidTimeout);
			return true;
		}
		return false;
	}

	/**
	 * Uses the same validity test as getCouponEndDate before asking the session handler for the
	 * coupon.
	 */
	public String getCoupon() {
		if (aCouponValidTimeout > 0
				&& aCouponValidTimeout > HttpClient.getServerTime()) {
			return getSessionHandler().getCoupon();
		}
		return null;
	}

	// ##################
	// ##
	// ## Limits
	// ##
	// ##################

	static int sWatchItemLimit = 100;
	/**
	 * Static defaults, package-visible and mutable, read through the two getters below.
	 */
	static boolean sNonFatalCrashlyticsLogging = true;

	public static int getWatchItemLimit() {
		return sWatchItemLimit;
	}

	public static boolean isNonFatalCrashlyticsLoggingActivated() {
		return sNonFatalCrashlyticsLogging;
	}

	// ##################
	// ##
	// ## IMPL
	// ##
	// ##################

	private static class StrippedDataSetObservable extends DataSetObservable {
		/**
		 * A no-op override, so unregisterAll never removes observers from these observables.
		 */
		@Override
		public void unregisterAll() {
		}
	}

}
