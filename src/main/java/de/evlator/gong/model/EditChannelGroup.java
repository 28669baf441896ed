/*
 * Provides a mutable working copy of a channel group. The copy edits its own inherited channel
 * array and name, leaving the source untouched until commit(), which passes the copy to the
 * source's update. isDirty compares the copy against the source's current fields. The shared
 * PLACEHOLDER instance has no source and refuses name and channel edits.
 */
package de.evlator.gong.model;

import de.evlator.util.Helper;

import java.util.Arrays;

/**
 * Editable channel group object
 */
public class EditChannelGroup extends ChannelGroup {

  public static final int        PLACEHOLDER_ID = -2;
  public static final EditChannelGroup[] EMPTY   = new EditChannelGroup[0];
  /**
   * Has a null source; setName, addChannels, addChannel and setChannels leave it unchanged, and
   * clone returns it as is.
   */
  public static final EditChannelGroup PLACEHOLDER = new EditChannelGroup(PLACEHOLDER_ID);

  /**
   * The target of commit(); it is null only for the placeholder.
   */
  private ChannelGroup           mSource;

  /**
   * For a new group, the source is a fresh plain ChannelGroup with the same id and the default
   * name, so commit() has something to update. The constructor check still applies to pId.
   */
  EditChannelGroup(final int pId) {
    super(pId);

    mName = "Neue Sendergruppe";
    aChannels = Helper.EMPTY_INT_ARRAY;
    if (pId != PLACEHOLDER_ID) {
      mSource = new ChannelGroup(pId, mName);
    }
  }

  EditChannelGroup(final ChannelGroup pChannelGroup) {
    super(pChannelGroup.getId());

    mSource = pChannelGroup;
    mName = mSource.mName;
    // Clones the source's channels so that edits never touch the source's array; getChannels may
    // compute them first for a special or masked source.
    aChannels = mSource.getChannels().clone();
  }
  
  @Override
  public EditChannelGroup setName(final String pName) {
    if (aId != PLACEHOLDER_ID) {
      this.mName = pName;
      tmpNameClean = null;
    }

    return this;
  }

  /**
   * Appends, in the given order, each id not already present, checking against the growing array
   * so a repeated input id is added once. For example, [1,2] plus [2,3,3] gives [1,2,3] and
   * returns true.
   */
  public boolean addChannels(final int[] pChannels) {
    if (aId == PLACEHOLDER_ID || pChannels == null || pChannels.length == 0) {
      return false;
    }

    int[] addArray = getChannels();
    for (int channel : pChannels) {
      boolean found = false;
      for (int item : addArray) {
        if (channel == item) {
          found = true;
          break;
        }
      }

      // add channel only if not already known from array
      if (!found) {
        addArray = Helper.resize(addArray, addArray.length + 1);
        addArray[addArray.length - 1] = channel;
      }
    }

    // Unchanged array means nothing was added
    if (this.aChannels == addArray) {
      return false;
    }

    this.aChannels = addArray;

    return true;
  }
  
  /**
   * Returns false and leaves the array unchanged if the id is already present.
   */
  public boolean addChannel(final int pChannel) {
    if (aId == PLACEHOLDER_ID) {
      return false;
    }

    for (int lIndex = 0; lIndex < aChannels.length; lIndex++) {
      if (aChannels[lIndex] == pChannel) {
        return false;
      }
    }

    aChannels = Helper.resize(aChannels, aChannels.length + 1);
    aChannels[aChannels.length - 1] = pChannel;

    return true;
  }

  public boolean addChannel(final Channel pChannel) {
    return addChannel(pChannel.getId());
  }

  /**
   * Removes only the first matching id; the length shrinks by one.
   */
  public boolean removeChannel(final int pChannel) {
    for (int lIndex = 0; lIndex < aChannels.length; lIndex++) {
      if (aChannels[lIndex] == pChannel) {
        System.arraycopy(aChannels, lIndex + 1, aChannels, lIndex, aChannels.length - lIndex - 1);
        aChannels = Helper.resize(aChannels, aChannels.length - 1);
        return true;
      }
    }

    return false;
  }

  public boolean removeChannel(final Channel pChannel) {
    return removeChannel(pChannel.getId());
  }

  /**
   * Moves the channel from its current slot to pIndex and shifts the ids in between by one.
   * Returns false if pIndex is out of range, if the channel is already at pIndex, or if it is
   * absent.
   */
  public boolean sortChannel(final int pChannel, final int pIndex) {
    if (pIndex < 0 || aChannels.length <= pIndex || aChannels[pIndex] == pChannel) {
      return false;
    }

    int i;
    for (i = 0; i < aChannels.length; i++) {
      if (aChannels[i] == pChannel) {
        break;
      }
    }

    if (i < aChannels.length) {
      if (i > pIndex) {
        // Moving toward the front shifts the block right: moving 40 in [10,20,30,40] to index 1
        // gives [10,40,20,30].
        System.arraycopy(aChannels, pIndex, aChannels, pIndex + 1, i - pIndex);
      } else {
        // Moving toward the back shifts the block left: moving 10 in [10,20,30,40] to index 2
        // gives [20,30,10,40].
        System.arraycopy(aChannels, i + 1, aChannels, i, pIndex - i);
      }
      aChannels[pIndex] = pChannel;
      return true;
    }

    return false;
  }

  public boolean sortChannel(final Channel pChannel, final int pIndex) {
    return sortChannel(pChannel.getId(), pIndex);
  }

  /**
   * Returns false when the ids match in both content and order; otherwise it stores a copy, so the
   * caller may reuse its array.
   */
  public boolean setChannels(final int[] pChannels) {
    if (aId == PLACEHOLDER_ID) {
      return false;
    }

    // Keep channels if nothing has changed
    if (pChannels.length == aChannels.length) {
      int i;
      for (i = 0; i < pChannels.length; i++) {
        if (aChannels[i] != pChannels[i]) {
          break;
        }
      }

      if (i == pChannels.length) {
        return false;
      }
    }

    this.aChannels = pChannels.clone();

    return true;
  }

  public boolean setChannels(final Channel[] pChannels) {
    return setChannels(Channel.unmapItems(pChannels));
  }

  /**
   * Returns the source's update result, which is FAILED for ALL_ID and TOGGLE_ID sources.
   */
  public AbstractItemUpdate commit() {
    return mSource.update(this);
  }

  public ChannelGroup getSource() {
	  return mSource;
  }
  public boolean isDirty() {
    // The placeholder is never dirty; a copy with no source always is. The name is compared
    // null-safely, and the channels are compared against the source's raw array.
    return aId != PLACEHOLDER_ID && (mSource == null || (mSource.mName != mName && (mName == null || !mName.equals(mSource.mName))) || !Arrays.equals(mSource.aChannels, getChannels()));
  }

  public EditChannelGroup clearChannels() {
    aChannels = Helper.EMPTY_INT_ARRAY;
    return this;
  }

  /**
   * The copy constructor would make this object the source, so mSource is reset afterwards so that
   * the clone still commits to the original group.
   */
  @Override
  protected EditChannelGroup clone() {
    if (aId == PLACEHOLDER_ID) {
      return this;
    }

    final EditChannelGroup lClone = new EditChannelGroup(this);
    lClone.mSource = mSource;

    return lClone;
  }

  /**
   * Clones each element too, so the placeholder stays shared while every other group gets its own
   * copy.
   */
  public static EditChannelGroup[] clone(final EditChannelGroup[] pChannelGroups) {
    final EditChannelGroup[] lResult = pChannelGroups.clone();
    for (int i = 0; i < lResult.length; i++) {
      lResult[i] = lResult[i].clone();
    }

    return lResult;
  }

  public static EditChannelGroup newInstance(final int pId) {
    return new EditChannelGroup(pId);
  }

  @Override
  public EditChannelGroup edit() {
    return this;
  }
}
