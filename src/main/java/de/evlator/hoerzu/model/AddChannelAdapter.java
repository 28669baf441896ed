/*
 * Supplies the main channels that are not yet in the user's edited channel group as draggable rows
 * for the channel editor, in Channel's natural order. refreshUserChannels rebuilds a private
 * editable group from ChannelGroup.ALL_MAIN, removes every id in the session's edited user group,
 * sorts the result and notifies observers. The add, remove, sort and has methods then change that
 * same group by id or Channel after validating the id and position. Touching a row's drag handle
 * starts a drag through the parent's DragAdapter with a ChannelDragData holding the channel id;
 * the row whose id equals the moving id is drawn invisible. Channel logos load through
 * ImageTarget, which ignores results once its holder has moved on to another target.
 */
package de.evlator.hoerzu.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvanix.hoerzu.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.DragDataType;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.hoerzu.app.EditChannelsActivity;
import de.evlator.hoerzu.model.session.Session;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.ui.util.AbstractImageTarget;

import java.util.Arrays;

/**
 * Adapter providing the set of channels to be added to the preferred channel list.
 */
public class AddChannelAdapter extends BaseAdapter implements IRefreshData, ModifyAdapter<Channel> {

    private Session aSession;
    private EditChannelsActivity aActivity;
    /**
     * Working copy of the main channels minus the user's chosen ones. It is created once and
     * refilled on each refresh, and getCount, getItem and getItemId read positions from its id
     * array.
     */
    private EditChannelGroup aEditableAllChannelGroup;

    /** id of moving item */
    private int aMovingId = AdapterView.INVALID_POSITION;

    /** a touch listener for dragging this row */
    private View.OnTouchListener aOnTouchDragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // While the activity already reports a channel drag, the touch passes through
            // untouched, so no second drag starts.
            if (aActivity != null && aActivity.getIsDraggingChannel()) {
                return false;
            }

            // get view holder
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            View viewParent = (View) viewHolder.viewRoot.getParent();

            Object parentTag = viewParent.getTag();
            if (parentTag instanceof DragAdapter) {
                DragAdapter dragAdapter = (DragAdapter) parentTag;

                if (aActivity != null) {
                    aActivity.setIsDraggingChannel(true);
                }

                // determine the position of the touch action within the viewHolder.viewRoot view
                final int x = -view.getLeft() - view.getWidth() / 2;
                final int y = -view.getHeight() / 2;

                // create drag data
                AddChannelAdapter.ChannelDragData dragData = new AddChannelAdapter.ChannelDragData(viewHolder.id);

                int color = viewHolder.viewRoot.getResources().getColor(R.color.add_channel_bg);

                // The drag image is built from the row's first child on the add-channel background
                // color.
                Drawable pressedDrawable = DragDrawableBuilder.build(((ViewGroup) viewHolder.viewRoot).getChildAt(0), false, color, 0x27000000);

                // start drag
                dragAdapter.startDrag(dragData, viewHolder.viewRoot, event, pressedDrawable, x, y);
            }

            // The event is left unconsumed in every branch.
            return false;
        }
    };

    /**
     * Instantiates a new {@link AddChannelAdapter} object.
     */
    public AddChannelAdapter(Session session, EditChannelsActivity activity) {
        aSession = session;
        aActivity = activity;
        // The list is filled during construction, so the session must be non-null. The activity
        // may be null, and then drag state is not reported.
        refreshUserChannels();
    }

    /**
     * Instantiates a new {@link AddChannelAdapter} object.
     */
    public AddChannelAdapter(Session session) {
        this(session, null);
    }

    /**
     * Refreshes the data and the user channels to be added.
     */
    @Override
    public void refreshData() {
        refreshUserChannels();
    }

    public void refreshUserChannels() {
        // The group is created only once, so refreshes reuse the same instance.
        if (aEditableAllChannelGroup == null) {
            // obtain the editable channel group
            aEditableAllChannelGroup = EditChannelGroup.newInstance(-666);
        }

        // update the channel data
        aEditableAllChannelGroup.setChannels(ChannelGroup.ALL_MAIN.getChannels());

        // remove the channels the user has already selected for the preferred channel list
        int[] editedUserChannelGroup = aSession.getEditUserChannelGroup().getChannels();
        // Each id already in the edited user group is removed; a null or empty user group leaves
        // all main channels in the list.
        if (editedUserChannelGroup != null && editedUserChannelGroup.length > 0) {
            for (int i = 0; i < editedUserChannelGroup.length; i++) {
                aEditableAllChannelGroup.removeChannel(editedUserChannelGroup[i]);
            }
        }

        // sort the editable channel group by channel name
        int[] allChannelIds = aEditableAllChannelGroup.getChannels();
        // Ids are mapped to Channel objects, sorted in Channel's natural order and written back in
        // that order into the id array obtained above.
        Channel[] allChannels = new Channel[allChannelIds.length];

        for (int i = 0; i < allChannelIds.length; i++) {
            allChannels[i] = AbstractSession.getChannelById(allChannelIds[i]);
        }

        Arrays.sort(allChannels);

        for (int i = 0; i < allChannels.length; i++) {
            allChannelIds[i] = allChannels[i].getId();
        }

        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // Count, items and ids all read the group's current id array, so position i maps to the
        // i-th id, and getItemId returns the channel id itself.
        return aEditableAllChannelGroup.getChannels().length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Channel getItem(int position) {
        return AbstractSession.getChannelById(aEditableAllChannelGroup.getChannels()[position]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        return aEditableAllChannelGroup.getChannels()[position];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.addchannel_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.viewRoot = convertView;
            viewHolder.viewImage = convertView.findViewById(de.lorvanix.base.R.id.item_image);
            viewHolder.viewText = convertView.findViewById(de.lorvanix.base.R.id.item_channel);
            viewHolder.viewIcon = convertView.findViewById(de.lorvanix.base.R.id.item_dragsource);
            // The holder is tagged on the drag handle so the touch listener can reach the row from
            // the handle alone.
            viewHolder.viewIcon.setTag(viewHolder);

            if (viewHolder.viewImage != null) {
                final ViewHolder holder = viewHolder;
                // Logo loading follows attachment. On attach, a target failing its equals check
                // for the current id is revoked and replaced, and one is created only for a
                // nonzero id and then triggered. On detach the target is revoked, so detached rows
                // keep no pending load.
                viewHolder.viewImage.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View paramView) {
                        if (holder.imageTarget != null && !holder.imageTarget.equals(null, holder.id)) {
                            holder.imageTarget.revoke();
                            holder.imageTarget = null;
                        }

                        if (holder.imageTarget == null && holder.id != 0) {
                            holder.imageTarget = new ImageTarget(holder, holder.id);
                        }

                        if (holder.imageTarget != null) {
                            holder.imageTarget.trigger();
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View paramView) {
                        if (holder.imageTarget != null) {
                            holder.imageTarget.revoke();
                            holder.imageTarget = null;
                        }
                    }
                });
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Handle, logo and text are dimmed on every bind. The handle is made unclickable, so only
        // its touch listener responds.
        viewHolder.viewIcon.setImageResource(R.drawable.ic_drag);

        viewHolder.viewIcon.setOnTouchListener(aOnTouchDragListener);
        viewHolder.viewIcon.setOnClickListener(null);
        viewHolder.viewIcon.setClickable(false);
        viewHolder.viewIcon.setAlpha(0.5f);
        viewHolder.viewImage.setAlpha(0.6f);
        viewHolder.viewText.setAlpha(0.45f);

        Channel item = getItem(position);

        // The id is set before the moving check. The dragged row keeps its layout space but is
        // INVISIBLE, and its logo and text are not refreshed.
        viewHolder.id = item.getId();
        if (aMovingId != viewHolder.id) {
            convertView.setVisibility(View.VISIBLE);

            if (viewHolder.viewImage != null) {
                if (viewHolder.imageTarget != null && !viewHolder.imageTarget.equals(null, viewHolder.id)) {
                    viewHolder.imageTarget.revoke();
                    viewHolder.imageTarget = null;
                }

                if (viewHolder.imageTarget == null && viewHolder.id != 0) {
                    viewHolder.imageTarget = new ImageTarget(viewHolder, viewHolder.id);
                }

                if (viewHolder.imageTarget != null) {
                    viewHolder.imageTarget.trigger();
                }
            }

            if (viewHolder.text != item.getNameClean()) {
                viewHolder.viewText.setText(viewHolder.text = item.getNameClean().toUpperCase());
            }
        } else {
            convertView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Adds a new item.
     */
    @Override
    public boolean addItem(long id) {
        int id32 = toIntId(id);
        // Ids that toIntId rejects return false; otherwise the group's result is returned. None of
        // the edit methods call notifyDataSetChanged themselves.
        return (id32 == AdapterView.INVALID_POSITION) ? false : aEditableAllChannelGroup.addChannel(id32);
    }

    /**
     * Adds a new item.
     */
    @Override
    public boolean addItem(Channel item) {
        return (item == null) ? false : aEditableAllChannelGroup.addChannel(item);
    }

    /**
     * Removes the item with the id <code>id</code>.
     */
    @Override
    public boolean removeItem(long id) {
        int id32 = toIntId(id);
        return (id32 == AdapterView.INVALID_POSITION) ? false : aEditableAllChannelGroup.removeChannel(id32);
    }

    /**
     * Removes the item with the id <code>id</code>.
     */
    @Override
    public boolean removeItem(Channel item) {
        return (item == null) ? false : aEditableAllChannelGroup.removeChannel(item);
    }

    /**
     * Sort the item with the id <code>id</code> into the position <code>position</code>.
     */
    @Override
    public boolean sortItem(long id, long position) {
        int id32 = toIntId(id);
        int position32 = toIntPosition(position);

        // Both the id and the position must be valid, or false is returned without touching the
        // group.
        return (id32 == AdapterView.INVALID_POSITION || position32 == AdapterView.INVALID_POSITION) ? false : aEditableAllChannelGroup.sortChannel(id32, position32);
    }

    /**
     * Sort the item with the id <code>id</code> into the position <code>position</code>.
     */
    @Override
    public boolean sortItem(Channel item, long position) {
        int position32 = toIntPosition(position);

        return (item == null || position32 == AdapterView.INVALID_POSITION) ? false : aEditableAllChannelGroup.sortChannel(item, position32);
    }

    /**
     * Returns the {@link AdapterView#INVALID_POSITION} if no id is assigned to moving, the actual id otherwise.
     */
    @Override
    public long getMovingItemId() {
        return aMovingId;
    }

    /**
     * Sets the moving id.
     */
    @Override
    public boolean setMovingItem(long id) {
        int id32 = toIntId(id);

        // Returns true only when the moving id changes. Invalid ids, including 0 and negatives,
        // are stored as INVALID_POSITION, which clears the moving row. Example: setMovingItem(0)
        // after setMovingItem(12) returns true, and row 12 is visible again on its next bind.
        if (id32 != aMovingId) {
            aMovingId = id32;

            return true;
        }

        return false;
    }

    /**
     * Returns <code>true</code> if the wrapper object contains the item <code>id</code>, <code>false</code> otherwise.
     */
    @Override
    public boolean hasItem(long id) {
        int id32 = toIntId(id);
        return (id32 == AdapterView.INVALID_POSITION) ? false : aEditableAllChannelGroup.hasChannel(id32);
    }

    /**
     * Casts the id to int and validates the id.
     */
    private static int toIntId(long id) {
        int id32 = (int) id;

        // An id is valid only if it survives the narrowing cast unchanged and is positive.
        // Example: 4294967297L casts to 1 and fails the round trip, so INVALID_POSITION is
        // returned; 0 and -5 are rejected as well.
        if (id != (long) id32 || id32 <= 0) {
            return AdapterView.INVALID_POSITION;
        }

        return id32;
    }

    /**
     * Casts the position to int and validates the position.
     */
    private static int toIntPosition(long position) {
        int position32 = (int) position;

        // Same round-trip check as toIntId, but 0 is accepted because positions start at zero.
        if (position != (long) position32 || position32 < 0) {
            return AdapterView.INVALID_POSITION;
        }

        return position32;
    }

    /**
     * Wrapper holding a views elements.
     */
    private static class ViewHolder {

        String text;
        View viewRoot;

        /**
         * Current logo loader; ImageTarget compares itself with this field to discard stale
         * results.
         */
        ImageTarget imageTarget;

        /**
         * Channel id of the last bind, 0 before the first one; no image target is created for 0.
         */
        int id;
        ScaleFitImageView viewImage;
        TextView viewText;
        ImageView viewIcon;
    }

    /**
     * Returns <code>true</code> if the wrapper object can be modified by operations like sort, add or remove.
     */
    @Override
    public boolean isModifiable() {
        return true;
    }

    private static class ImageTarget extends AbstractImageTarget {

        private final ViewHolder holder;

        protected ImageTarget(ViewHolder holder, int data) {
            super(holder.viewRoot.getContext(), null, null, data, 0, null);

            this.holder = holder;
        }

        @Override
        protected void onChannelBitmap(Bitmap bitmap, boolean isPlaceholder) {
            // A bitmap arriving after the holder switched to another target is dropped and this
            // target revokes itself, so a recycled row never shows another channel's logo.
            if (holder.imageTarget != this) {
                // ignore
                revoke();
                return;
            }

            // set bitmap
            holder.viewImage.setImageBitmap(bitmap);
        }

        @Override
        protected void onRevokeBitmap() {
            // Only the current target may clear the image, so revoking an old target leaves the
            // newer logo in place.
            if (holder.imageTarget != this) {
                // ignore
                return;
            }

            holder.viewImage.setImageDrawable(null);
        }
    }

    /**
     * A simple {@link DragData} implementation holding the id only.
     */
    public static class ChannelDragData implements DragData {
        private int id;

        public ChannelDragData(int id) {
            this.id = id;
        }

        @Override
        public boolean hasType(int type) {
            // Only the channel drag type is recognised; getData returns the boxed id for it and
            // null for any other type.
            return (type == DragDataType.DRAG_DATA_TYPE_CHANNEL);
        }

        @Override
        public Object getData(int type) {
            return (type == DragDataType.DRAG_DATA_TYPE_CHANNEL) ? id : null;
        }
    }
}
