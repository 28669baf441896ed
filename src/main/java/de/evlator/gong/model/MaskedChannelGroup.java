/*
 * Mirrors a main channel group looked up by id through AbstractSession, taking its name as is and
 * its channels limited to those in ChannelGroup.ALL_USER. The filtered array is cached and rebuilt
 * only when the main group's array changes by identity or the group disappears.
 */
package de.evlator.gong.model;

import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Helper;

public class MaskedChannelGroup extends AbstractItem<MaskedChannelGroup> {

    private int aId;
    private int[] aChannels;
    private int[] aOriginalChannels;

    /**
     * @param pId the id of the main ChannelGroup to mask
     */
    public MaskedChannelGroup(int pId) {
        super();
        this.aId = pId;
    }

    /**
     * Keeps, in order, the values of left that occur in right, changing left in place, so callers
     * pass a copy. A miss shifts the rest down and j steps back to recheck the moved value.
     * Example: left [3,5,7] and right [7,3] give [3,7].
     */
    private static int[] retain(int[] left, int[] right) {
        int max = left.length;
        for (int j = 0; j < max; j++) {
            int index = 0;
            for (; index < right.length; index++) {
                if (right[index] == left[j]) break;
            }
            if (index == right.length) {
                // not found
                System.arraycopy(left, j + 1, left, j, max - j - 1);
                --j;
                max--;
            }
        }
        if (max != left.length) {
            return Helper.resize(left, max);
        } else {
            return left;
        }
    }

    @Override
    public String getName() {
        ChannelGroup mChannelBackground = AbstractSession.getMainChannelGroupById(this.aId);
        if (mChannelBackground == null) {
            if (this.mName != null) {
                this.mName = null;
                this.tmpNameClean = null;
            }
        } else if (this.mName != mChannelBackground.mName) {
            this.mName = mChannelBackground.mName;
            this.tmpNameClean = mChannelBackground.tmpNameClean;
        }
        return super.getName();
    }

    public int[] getChannels() {
        ChannelGroup mChannelBackground = AbstractSession.getMainChannelGroupById(this.aId);
        if (mChannelBackground == null) {
            // With no main group the shared empty array stands in, so the channel list comes out
            // empty.
            if (this.aOriginalChannels != Helper.EMPTY_INT_ARRAY) {
                this.aOriginalChannels = Helper.EMPTY_INT_ARRAY;
                this.aChannels = null;
            }
        } else if (this.aOriginalChannels != mChannelBackground.getChannels()) {
            this.aOriginalChannels = mChannelBackground.getChannels();
            this.aChannels = null;
        }
        if (this.aChannels == null) {
            // recalculate channels
            if (ChannelGroup.ALL_USER.getChannels().length > 0) {
                if (this.aOriginalChannels.length > 0) {
                    this.aChannels = retain(this.aOriginalChannels.clone(), ChannelGroup.ALL_USER.getChannels());
                } else {
                    this.aChannels = this.aOriginalChannels;
                }
            } else {
                this.aChannels = this.aOriginalChannels;
            }
        }
        return this.aChannels;
    }

}
