/*
 * Describes which broadcasts to show: an optional start time, a channel group, a single channel, a
 * genre and optional search texts, plus mode bits packed into one flags int. Queries are made
 * through the nested Builder, which checks channel groups, channels and genres against
 * AbstractSession and copies its state into a new query on build. A query creates a
 * BroadcastMatrixCursor bound to itself. It is written to and read from a Parcel with a header int
 * whose extra bits record which search strings follow. Every path that stores a non-null search
 * string interns it, so equals can compare these strings by reference.
 */
package de.evlator.epg.model.matrix;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Helper;

public final class BroadcastDataQuery implements Parcelable, IQuery {

  /**
   * Bits 0 to 4 are query state kept in aFlags; FLAG_MASK covers exactly these five bits.
   */
  private static final int FLAG_TIME_IS_SET = 1;
  private static final int FLAG_TIME_IS_REMOTE = 1 << 1;
  private static final int FLAG_CHANNEL_GROUP_USER_MODE = 1 << 2;
  private static final int FLAG_IS_SEARCH = 1 << 3;
  private static final int FLAG_IS_REMEMBER_QUERY = 1 << 4;
  private static final int FLAG_MASK = 0x1f;

  /**
   * Bits 5 to 7 exist only in the parcel header, to say which search strings were written;
   * PFLAG_MASK covers them, and they are stripped again on read.
   */
  private static final int PFLAG_SEARCH_TITLE = 1 << 5;
  private static final int PFLAG_SEARCH_DESCRIPTION = 1 << 6;
  private static final int PFLAG_SEARCH_PERSON = 1 << 7;
  private static final int PFLAG_MASK = 0xe0;

  private int aChannelId;
  private int aGenreId;

  /**
   * Meaningful only while FLAG_TIME_IS_SET is set; whole minutes, in local or remote time
   * depending on FLAG_TIME_IS_REMOTE.
   */
  private int aTimeInSeconds;
  private int aChannelGroupId;

  private int aFlags;

  private String aSearchTitle;
  private String aSearchDescription;
  private String aSearchPerson;

  /**
   * Lazily created one-element array that getChannelIds returns when a single channel is selected.
   */
  private int[] aTmpChannelId;

  private BroadcastDataQuery() {
    super();

    // Defaults: 0 means no channel group and no channel, and -1 means no genre.
    aChannelGroupId = 0;
    aChannelId = 0;
    aGenreId = -1;
  }

  public static BroadcastDataQuery createDefaultQuery(Context aContext) {
    return new Builder().build();
  }

  public static BroadcastMatrixCursor createDefaultMatrixCursor(Context aContext) {
    BroadcastDataQuery qLastQuery = new Builder().build();

    return qLastQuery.createMatrixCursor();
  }

  public boolean hasTime() {
    return ((aFlags & FLAG_TIME_IS_SET) != 0);
  }

  public boolean isTimeRemote() {
    return ((aFlags & FLAG_TIME_IS_REMOTE) != 0);
  }

  public int getTime() {
    return aTimeInSeconds;
  }

  /**
   * Returns 0 when no time is set; otherwise it returns the stored value if that is already
   * remote, or maps it from local to remote through BroadcastFactoryNG.
   */
  public int getTimeRemote() {
    int qRet = 0;

    if ((aFlags & FLAG_TIME_IS_SET) != 0) {
      if ((aFlags & FLAG_TIME_IS_REMOTE) != 0) {
        qRet = aTimeInSeconds;
      }
      else {
        qRet = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(aTimeInSeconds);
      }
    }

    return qRet;
  }

  /**
   * Mirror of getTimeRemote: 0 when unset, the stored value if it is local, and otherwise the
   * value mapped from remote to local.
   */
  public int getTimeLocal() {
    int qRet = 0;

    if ((aFlags & FLAG_TIME_IS_SET) != 0) {
      if ((aFlags & FLAG_TIME_IS_REMOTE) == 0) {
        qRet = aTimeInSeconds;
      }
      else {
        qRet = BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(aTimeInSeconds);
      }
    }

    return qRet;
  }

  /**
   * Changes this query in place, unlike the Builder path, and returns the value actually stored.
   * The seconds part is dropped first: 3725 becomes 3720, and because Java's % keeps the sign, -61
   * becomes -60.
   */
  int setTime(int timeInSeconds, boolean isRemote) {
    // Seconds loeschen
    timeInSeconds -= timeInSeconds % 60;

    aTimeInSeconds = timeInSeconds;
    // Since & binds tighter than |, this clears the remote bit, then sets the time bit and, if
    // asked, the remote bit again; for example flags 0b00010 with isRemote false become 0b00001.
    aFlags = aFlags & ~FLAG_TIME_IS_REMOTE | FLAG_TIME_IS_SET | (isRemote ? FLAG_TIME_IS_REMOTE : 0);

    return aTimeInSeconds;
  }

  public boolean isSearch() {
    return ((aFlags & FLAG_IS_SEARCH) != 0);
  }

  public String getSearchTitle() {
    return aSearchTitle;
  }

  public String getSearchDescription() {
    return aSearchDescription;
  }

  public String getSearchPerson() {
    return aSearchPerson;
  }

  public int getChannelGroupId() {
    return aChannelGroupId;
  }

  public boolean isUserChannelGroupMode() {
    return ((aFlags & FLAG_CHANNEL_GROUP_USER_MODE) != 0);
  }

  public ChannelGroup getChannelGroup() {
    // Picks the lookup by the user-mode bit, so the same id can name either a main or a user
    // channel group.
    return ((aFlags & FLAG_CHANNEL_GROUP_USER_MODE) == 0) ? AbstractSession.getMainChannelGroup_(aChannelGroupId) :
        AbstractSession.getUserChannelGroup_(aChannelGroupId);
  }

  public int getChannelId() {
    return aChannelId;
  }

  public Channel getChannel() {
    return (aChannelId == 0) ? null : AbstractSession.getChannelById(aChannelId);
  }

  /**
   * A single selected channel takes precedence over the channel group. With no channel, the
   * group's channels are returned, or null when the group lookup yields null. The one-element
   * array is cached, so each call returns the same instance.
   */
  public int[] getChannelIds() {
    final int[] qRet;

    if (aChannelId != 0) {
      if (aTmpChannelId == null) {
        aTmpChannelId = new int[]{aChannelId};
      }

      qRet = aTmpChannelId;
    }
    else {
      final ChannelGroup aChannelGroup = getChannelGroup();
      qRet = (aChannelGroup != null) ? aChannelGroup.getChannels() : null;
    }

    return qRet;
  }

  public int getGenreId() {
    return aGenreId;
  }

  public Genre getGenre() {
    // -1 stands for no genre and gives null without asking the session.
    return ((aGenreId == -1) ? null : AbstractSession.getGenreById(aGenreId));
  }

  public boolean isRememberQuery() {
    return ((aFlags & FLAG_IS_REMEMBER_QUERY) != 0);
  }

  /**
   * The cursor is bound to this very instance, so later in-place changes through setTime are
   * visible through that cursor.
   */
  public BroadcastMatrixCursor createMatrixCursor() {
    BroadcastMatrixCursor qRet = new BroadcastMatrixCursor();
    qRet.aQuery = this;

    return qRet;
  }

  void notifyChanged() {
  }

  /**
   * Compares field by field against another query or a Builder; aTmpChannelId is left out because
   * it is derived from aChannelId. Search strings are compared by reference, which holds because
   * stored search strings are interned. Objects of any other type fall back to Object.equals,
   * which is false here since o is not this.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    else if (o instanceof BroadcastDataQuery) {
      BroadcastDataQuery aOther = (BroadcastDataQuery)o;

      if (aOther.aFlags == this.aFlags &&
          aOther.aTimeInSeconds == this.aTimeInSeconds &&
          aOther.aChannelGroupId == this.aChannelGroupId &&
          aOther.aChannelId == this.aChannelId &&
          aOther.aGenreId == this.aGenreId &&
          aOther.aSearchTitle == this.aSearchTitle &&
          aOther.aSearchDescription == this.aSearchDescription &&
          aOther.aSearchPerson == this.aSearchPerson) {
        return true;
      }
    }
    else if (o instanceof Builder) {
      Builder aOther = (Builder)o;

      if (aOther.aFlags == this.aFlags &&
          aOther.aTimeInSeconds == this.aTimeInSeconds &&
          aOther.aChannelGroupId == this.aChannelGroupId &&
          aOther.aChannelId == this.aChannelId &&
          aOther.aGenreId == this.aGenreId &&
          aOther.aSearchTitle == this.aSearchTitle &&
          aOther.aSearchDescription == this.aSearchDescription &&
          aOther.aSearchPerson == this.aSearchPerson) {
        return true;
      }
    }
    else {
      return super.equals(o);
    }

    return false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Builds the header from the five state bits plus one presence bit per non-null search string.
    // Example: with a time, a title and a person this gives 1 | 32 | 128 = 161, followed by the
    // time, group id, channel id, genre id, title and person.
    final int qFlags = aFlags & FLAG_MASK |
      (aSearchTitle != null ? PFLAG_SEARCH_TITLE : 0) |
      (aSearchDescription != null ? PFLAG_SEARCH_DESCRIPTION : 0) |
      (aSearchPerson != null ? PFLAG_SEARCH_PERSON : 0);

    out.writeInt(qFlags);

    // The time is written only when set, so the reader must test the same bit before reading it,
    // or every later field would shift.
    if ((qFlags & FLAG_TIME_IS_SET) != 0) {
      out.writeInt(aTimeInSeconds);
    }

    out.writeInt(aChannelGroupId);
    out.writeInt(aChannelId);
    out.writeInt(aGenreId);

    if (aSearchTitle != null) {
      out.writeString(aSearchTitle);
    }

    if (aSearchDescription != null) {
      out.writeString(aSearchDescription);
    }

    if (aSearchPerson != null) {
      out.writeString(aSearchPerson);
    }
  }

  public static final Parcelable.Creator<BroadcastDataQuery> CREATOR = new Parcelable.Creator<BroadcastDataQuery>() {
    @Override
    public BroadcastDataQuery createFromParcel(Parcel in) {
      return BroadcastDataQuery.createFromParcel(in);
    }

    @Override
    public BroadcastDataQuery[] newArray(int size) {
      return new BroadcastDataQuery[size];
    }
  };

  /**
   * Reads the fields in exactly the order writeToParcel writes them and masks the presence bits
   * out of the stored flags. Read strings are interned so that equals keeps working by reference.
   * Without the time bit, aTimeInSeconds keeps its default of 0.
   */
  static BroadcastDataQuery createFromParcel(Parcel in) {
    final BroadcastDataQuery qDataQuery = new BroadcastDataQuery();

    final int qFlags = in.readInt();

    qDataQuery.aFlags = qFlags & FLAG_MASK;

    if ((qFlags & FLAG_TIME_IS_SET) != 0) {
      qDataQuery.aTimeInSeconds = in.readInt();
    }

    qDataQuery.aChannelGroupId = in.readInt();
    qDataQuery.aChannelId = in.readInt();
    qDataQuery.aGenreId = in.readInt();

    if ((qFlags & PFLAG_SEARCH_TITLE) != 0) {
      String qSearchTitle = in.readString();
      qDataQuery.aSearchTitle = qSearchTitle.intern();
    }

    if ((qFlags & PFLAG_SEARCH_DESCRIPTION) != 0) {
      String qSearchDescription = in.readString();
      qDataQuery.aSearchDescription = qSearchDescription.intern();
    }

    if ((qFlags & PFLAG_SEARCH_PERSON) != 0) {
      String qSearchPerson = in.readString();
      qDataQuery.aSearchPerson = qSearchPerson.intern();
    }

    return qDataQuery;
  }

  /**
   * Mutable staging object: setters adjust fields and flags, and build copies them into a fresh
   * query, so one Builder can produce several independent queries.
   */
  public final static class Builder {

    private int aChannelGroupId;
    private int aChannelId;
    private int aGenreId;

    private int aTimeInSeconds;

    private int aFlags;

    private String aSearchTitle;
    private String aSearchDescription;
    private String aSearchPerson;

    public Builder() {
      super();

      // Starts in user channel-group mode when the session currently uses user groups.
      aFlags = AbstractSession.isCurrentUserChannelGroups_() ? FLAG_CHANNEL_GROUP_USER_MODE : 0;

      aChannelGroupId = 0;
      aChannelId = 0;
      aGenreId = -1;
    }

    public Builder setUserMode(boolean isEnabled) {
      if (isEnabled) {
        aFlags |= FLAG_CHANNEL_GROUP_USER_MODE;
      }
      else {
        aFlags &= ~FLAG_CHANNEL_GROUP_USER_MODE;
      }

      return this;
    }

    /**
     * Tries the group kind of the current mode first and switches mode when the id is found only
     * under the other kind. In user mode, an unknown id leaves both id and mode as they were,
     * unless the session has no user groups; then it falls back to group 0 in main mode. In main
     * mode, an unknown id becomes 0 and the mode stays main.
     */
    public Builder setChannelGroup(int channelGroupId) {
      if ((aFlags & FLAG_CHANNEL_GROUP_USER_MODE) != 0) {
        if (AbstractSession.getUserChannelGroup_(channelGroupId) != null) {
          // found as user
          aChannelGroupId = channelGroupId;
        }
        else if (AbstractSession.getMainChannelGroup_(channelGroupId) != null) {
          // found as main
          aChannelGroupId = channelGroupId;
          aFlags &= ~FLAG_CHANNEL_GROUP_USER_MODE;
        }
        else {
          // preserve user mode

          if (AbstractSession.isUserChannelGroupsEmpty_()) {
            aChannelGroupId = 0;
            aFlags &= ~FLAG_CHANNEL_GROUP_USER_MODE;
          }
        }
      }
      else {
        if (AbstractSession.getMainChannelGroup_(channelGroupId) != null) {
          // found as main
          aChannelGroupId = channelGroupId;
        }
        else if (AbstractSession.getUserChannelGroup_(channelGroupId) != null) {
          // found as user
          aChannelGroupId = channelGroupId;
          aFlags |= FLAG_CHANNEL_GROUP_USER_MODE;
        }
        else {
          // preserve main mode
          aChannelGroupId = 0;
        }
      }

      return this;
    }

    public Builder setChannelGroup(ChannelGroup channelGroup) {
      if (channelGroup != null) {
        int channelGroupId = channelGroup.getId();

        // Matches by instance, not only by id, so the group resolves to the kind it was taken
        // from. A group found under neither kind sets id 0 and leaves the mode unchanged.
        if (AbstractSession.getMainChannelGroup_(channelGroupId) == channelGroup) {
          // found as main
          aChannelGroupId = channelGroupId;
          aFlags &= ~FLAG_CHANNEL_GROUP_USER_MODE;
        }
        else if (AbstractSession.getUserChannelGroup_(channelGroupId) == channelGroup) {
          // found as user
          aChannelGroupId = channelGroupId;
          aFlags |= FLAG_CHANNEL_GROUP_USER_MODE;
        }
        else {
          // not found
          aChannelGroupId = 0;
        }
      }
      else {
        aChannelGroupId = 0;
      }

      return this;
    }

    public Builder setChannel(Channel channel) {
      if (channel != null) {
        // Only the id is stored; getChannel looks the channel up again from the session.
        aChannelId = channel.mId;
      }
      else {
        aChannelId = 0;
      }

      return this;
    }

    public Builder setChannel(int channelId) {
      // Goes through the session lookup, so an id whose lookup returns null clears the channel to
      // 0.
      return setChannel(AbstractSession.getChannelById(channelId));
    }

    public Builder setGenre(Genre genre) {
      if (genre != null) {
        aGenreId = genre.mId;
      }
      else {
        aGenreId = -1;
      }

      return this;
    }

    public Builder setGenre(int genreId) {
      // As with channels, an id whose lookup returns null resets the genre to -1.
      return setGenre(AbstractSession.getGenreById(genreId));
    }

    /**
     * Each text goes through Helper.mangleSearchString. Null results stay null and all others are
     * interned. The search flag is set even if all three results are null.
     */
    public Builder setSearch(String title, String description, String person) {
      final String qSearchTitle = Helper.mangleSearchString(title, false);
      final String qSearchDescription = Helper.mangleSearchString(description, false);
      final String qSearchPerson = Helper.mangleSearchString(person, false);

      aSearchTitle = (qSearchTitle != null) ? qSearchTitle.intern() : null;
      aSearchDescription = (qSearchDescription != null) ? qSearchDescription.intern() : null;
      aSearchPerson = (qSearchPerson != null) ? qSearchPerson.intern() : null;

      aFlags |= FLAG_IS_SEARCH;

      return this;
    }

    public Builder clearSearch() {
      aSearchTitle = null;
      aSearchDescription = null;
      aSearchPerson = null;

      aFlags &= ~FLAG_IS_SEARCH;

      return this;
    }

    public Builder setRememberQuery(boolean isEnabled) {
      // Clears the bit, then sets it again if enabled, leaving all other flags untouched.
      aFlags = aFlags & ~FLAG_IS_REMEMBER_QUERY | (isEnabled ? FLAG_IS_REMEMBER_QUERY : 0);

      return this;
    }

    public Builder setTime(int timeInSeconds, boolean isRemote) {
      // Seconds loeschen
      timeInSeconds -= timeInSeconds % 60;

      aTimeInSeconds = timeInSeconds;
      aFlags = aFlags & ~FLAG_TIME_IS_REMOTE | FLAG_TIME_IS_SET | (isRemote ? FLAG_TIME_IS_REMOTE : 0);

      return this;
    }

    public Builder clearTime() {
      aTimeInSeconds = 0;
      // Both time bits are cleared together, since the remote bit has no meaning without a set
      // time.
      aFlags &= ~(FLAG_TIME_IS_REMOTE | FLAG_TIME_IS_SET);

      return this;
    }

    /**
     * Copies every field, flags and time included; a null query falls back to reset.
     */
    public Builder setQuery(BroadcastDataQuery query) {
      if (query != null) {
        aFlags = query.aFlags;
        aTimeInSeconds = query.aTimeInSeconds;
        aChannelGroupId = query.aChannelGroupId;
        aChannelId = query.aChannelId;
        aGenreId = query.aGenreId;
        aSearchTitle = query.aSearchTitle;
        aSearchPerson = query.aSearchPerson;
        aSearchDescription = query.aSearchDescription;
      }
      else {
        reset();
      }

      return this;
    }

    public Builder reset() {
      // Replaces the whole flags word, so the time, search and remember bits are cleared and user
      // mode is read again from the session.
      aFlags = AbstractSession.isCurrentUserChannelGroups_() ? FLAG_CHANNEL_GROUP_USER_MODE : 0;
      aChannelGroupId = 0;
      aChannelId = 0;
      aGenreId = -1;

      aSearchTitle = null;
      aSearchDescription = null;
      aSearchPerson = null;

      return this;
    }

    /**
     * The query's cached channel array is not set here; getChannelIds creates it on demand from
     * aChannelId.
     */
    public BroadcastDataQuery build() {
      final BroadcastDataQuery qDataQuery = new BroadcastDataQuery();

      qDataQuery.aFlags = aFlags;
      qDataQuery.aTimeInSeconds = aTimeInSeconds;
      qDataQuery.aChannelGroupId = aChannelGroupId;
      qDataQuery.aChannelId = aChannelId;
      qDataQuery.aGenreId = aGenreId;

      qDataQuery.aSearchTitle = aSearchTitle;
      qDataQuery.aSearchDescription = aSearchDescription;
      qDataQuery.aSearchPerson = aSearchPerson;

      return qDataQuery;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      else if (o instanceof BroadcastDataQuery) {
        // Delegates to the query's equals, so comparing a query and a builder gives the same
        // answer in either order.
        return o.equals(this);
      }
      else if (o instanceof Builder) {
        Builder aOther = (Builder)o;

        if (aOther.aFlags == this.aFlags &&
            aOther.aTimeInSeconds == this.aTimeInSeconds &&
            aOther.aChannelGroupId == this.aChannelGroupId &&
            aOther.aChannelId == this.aChannelId &&
            aOther.aGenreId == this.aGenreId &&
            aOther.aSearchTitle == this.aSearchTitle &&
            aOther.aSearchDescription == this.aSearchDescription &&
            aOther.aSearchPerson == this.aSearchPerson) {
          return true;
        }
      }

      return false;
    }
  }
}
