/*
 * Presents the session's editable user channel group as a list whose rows behave according to a
 * Mode: DND rows carry a drag handle, DEL rows remove their channel on click, and ADD lists the
 * main channels not yet in the group and adds one on click. Rows reuse a ViewHolder, which is also
 * stored as the icon's tag so the icon listeners can find the row's channel id. Channel logos load
 * through ImageTarget objects bound to the holder, and a holder drops a load that no longer
 * matches its current id. The ADD list is cached in aFiltered until onChanged clears it.
 * ModifyAdapter calls turn long ids and positions into ints, treating out-of-range values as -1
 * and rejecting them.
 */
package de.evlator.hoerzu.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import de.evlator.util.Helper;

public class EditChannelAdapter extends BaseAdapter implements ModifyAdapter<Channel> {

	public enum Mode {
		/**
		 * Chooses the row icon, its listener and which list getCount, getItem and getItemId read
		 * from.
		 */
		DND, ADD, DEL;
	}

	/**
	 * Carries a single channel id through a drag and answers only for the channel drag type.
	 */
	public static class ChannelDragData implements DragData {

		private int aId;
		
		public ChannelDragData(int id) {
			aId = id;
		}
		
		@Override
		public boolean hasType(int type) {
			return (DragDataType.DRAG_DATA_TYPE_CHANNEL == type);
		}

		@Override
		public Object getData(int type) {
			if (DragDataType.DRAG_DATA_TYPE_CHANNEL == type) {
				return aId;
			}
			// Any other type yields null, since this drag holds nothing but a channel id.
			return null;
		}
	}
	
	private Activity aActivity;
	private Session aSession;
	private EditChannelGroup aUserChannelGroup;
	/**
	 * Channel id of the row being dragged, or -1 for none; getView hides the row with this id.
	 */
	private int aMovingId = -1;
	private Mode aMode = Mode.DND;
	private boolean aIsInAddMode;
	/**
	 * Main channels missing from the user group, in main-group order; null until getFilteredItems
	 * builds it and again after onChanged.
	 */
	private int[] aFiltered = null;

	/**
	 * Redraws only when the flag really changes.
	 */
	public void setIsInAddMode(boolean pIsAdding) {
		if (aIsInAddMode != pIsAdding) {
			aIsInAddMode = pIsAdding;
			this.notifyDataSetChanged();
		}
	}
		
	public EditChannelAdapter(Activity pActivity, Session pSession) {
		super();
		
		aSession = pSession;
		aActivity = pActivity;
		aUserChannelGroup = pSession.getEditUserChannelGroup();
	}
	
	/**
	 * Rereads the group from the session and drops the cached ADD list so that both match the
	 * current group.
	 */
	public void onChanged() {
		aUserChannelGroup = aSession.getEditUserChannelGroup();
		aFiltered = null;
		notifyDataSetChanged();
	}
	
	/**
	 * Keeps each main channel that the user group lacks, by a linear search of the group for every
	 * id. Example: main {1,2,3,4} and used {3,1} give {2,4}, which is then trimmed to length 2.
	 */
	private int[] getFilteredItems() {
		if (null == aFiltered) {
			final int[] channels = ChannelGroup.ALL_MAIN.getChannels();
			final int[] used = aUserChannelGroup.getChannels();
			
			// Sized for the case where no channel is used, then trimmed to filtered_i entries.
			final int[] filtered = new int[channels.length];
			int filtered_i = 0;
			for (int i = 0; i < channels.length; i++) {
				final int id = channels[i];
				boolean found = false;
				for (int j = 0; j < used.length; j++) {
					if (used[j] == id) {
						found = true;
						break;
					}
				}
				if (!found) {
					filtered[filtered_i++] = id;
				}
			}
			
			aFiltered = Helper.resize(filtered, filtered_i);
		}
		
		return aFiltered;
	}
	
	/** Get the number of channels */
	@Override
	public int getCount() {
		// ADD mode counts the channels that can still be added; DND and DEL count the group
		// itself.
		if (Mode.ADD == aMode) {
			return getFilteredItems().length;
		} else {
			return aUserChannelGroup.getChannels().length;
		}
	}

	/** Get the channel for a specified position */
	@Override
	public Channel getItem(int position) {
		if (Mode.ADD == aMode) {
			return AbstractSession.getChannelById(getFilteredItems()[position]);
		} else {
			return AbstractSession.getChannelById(aUserChannelGroup.getChannels()[position]);
		}
	}

	/** Get the id not the position */
	@Override
	public long getItemId(int position) {
		// Returns the channel id rather than the position, so a row keeps its id when the group is
		// reordered.
		if (Mode.ADD == aMode) {
			return getFilteredItems()[position];
		} else {
			return aUserChannelGroup.getChannels()[position];
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View view = convertView;
		
		// inflate
		if (null == view) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.editchannel_item, parent, false);
			
			// add holder
			view.setTag(holder = new ViewHolder());
			holder.viewRoot = view;
			holder.viewImage = view.findViewById(de.lorvanix.base.R.id.item_image);
			holder.viewText = view.findViewById(de.lorvanix.base.R.id.item_channel);
			holder.viewIcon = view.findViewById(de.lorvanix.base.R.id.item_dragsource);
			// The icon gets the holder as its tag because the touch and click listeners only
			// receive the icon view.
			holder.viewIcon.setTag(holder);

			if (null != holder.viewImage) {
				// add image listener
				holder.viewImage.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					@Override
					public void onViewAttachedToWindow(View v) {
						// When the view is attached again, a target that does not match the
						// holder's current id is revoked, and a new one is created for any
						// non-zero id and triggered. Detaching revokes the target, so no load
						// continues for an off-screen row.
						if ((null != holder.imageTarget) && (!holder.imageTarget.equals(null, holder.id))) {
							holder.imageTarget.revoke();
							holder.imageTarget = null;
						}
						if ((null == holder.imageTarget) && (0 != holder.id)) {
							holder.imageTarget = new ImageTarget(holder, holder.id);
						}
						if (null != holder.imageTarget) {
							holder.imageTarget.trigger();
						}
					}
		
					@Override
					public void onViewDetachedFromWindow(View v) {
						if (null != holder.imageTarget) {
							holder.imageTarget.revoke();
							holder.imageTarget = null;
						}
					}
				});
			}
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The icon is reset on every bind because a recycled row may have been set up in another
		// mode.
		if (aMode == Mode.ADD) {
			holder.viewIcon.setImageResource(R.drawable.ic_add);
			holder.viewIcon.setOnTouchListener(null);
			holder.viewIcon.setOnClickListener(aOnAddClickListener);
			holder.viewIcon.setClickable(true);
		} else if (aMode == Mode.DEL) {
			holder.viewIcon.setImageResource(R.drawable.btn_delete_channel_2);
			holder.viewIcon.setOnTouchListener(null);
			holder.viewIcon.setOnClickListener(aOnDelClickListener);
			holder.viewIcon.setClickable(true);
			holder.viewIcon.setAlpha(1.0f);
		} else {
			holder.viewIcon.setImageResource(R.drawable.ic_drag);
			holder.viewIcon.setOnTouchListener(aOnTouchDragListener);
			holder.viewIcon.setOnClickListener(null);
			holder.viewIcon.setClickable(false);
			holder.viewIcon.setAlpha(1.0f);
		}
		
		// set data
		final Channel item = getItem(position);
		holder.id = item.getId();
		
		// The dragged row stays in the layout but is made invisible, keeping its space as a drop
		// gap, and it returns early without loading a logo or setting text.
		if (aMovingId != holder.id) {
			final int visibility = view.getVisibility();
			if (View.VISIBLE != visibility) {
				view.setVisibility(View.VISIBLE);
			}
		} else {
			final int visibility = view.getVisibility();
			if (View.INVISIBLE != visibility) {
				view.setVisibility(View.INVISIBLE);
			}
			
			return view;
		}

		// Loading the channel logo if possible
		if (null != holder.viewImage) {
			// The same rebind rule as on attach: a stale target is revoked before the new id's
			// logo is requested.
			if ((null != holder.imageTarget) && (!holder.imageTarget.equals(null, holder.id))) {
				holder.imageTarget.revoke();
				holder.imageTarget = null;
			}
			if ((null == holder.imageTarget) && (0 != holder.id)) {
				holder.imageTarget = new ImageTarget(holder, holder.id);
			}
			if (null != holder.imageTarget) {
				holder.imageTarget.trigger();
			}
		}
		
		// always set, because text could be changed independent of id
		if (holder.text != item.getNameClean()) {
			holder.viewText.setText(holder.text = item.getNameClean().toUpperCase());
		}

		return view;
	}
	
    /**
     * Starts a drag from the handle unless the activity already reports a drag in progress. The
     * DragAdapter is taken from the tag of the row's parent, and the drag image is built from the
     * row's first child. The offsets put the image relative to the handle's centre: for a handle
     * with left 300, width 40 and height 40 they are -320 and -20. It returns false, so the touch
     * is not consumed.
     */
    private View.OnTouchListener aOnTouchDragListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (aActivity instanceof EditChannelsActivity) {
				if (((EditChannelsActivity)aActivity).getIsDraggingChannel()) {
					return false;
				}
			}
			
			final ViewHolder holder = (ViewHolder) v.getTag();
			final Object handler = ((View)holder.viewRoot.getParent()).getTag();
			if (handler instanceof DragAdapter) {
				if (aActivity instanceof EditChannelsActivity) {
					((EditChannelsActivity)aActivity).setIsDraggingChannel(true);
				}
				((DragAdapter)handler).startDrag(
						new ChannelDragData(holder.id), holder.viewRoot, event,
						DragDrawableBuilder.build(((ViewGroup)holder.viewRoot).getChildAt(0), false),
						-v.getLeft() - v.getWidth() / 2, - v.getHeight()/ 2);
			}
			
			return false;
		}
    	
    };
	
    private View.OnClickListener aOnAddClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final ViewHolder holder = (ViewHolder) v.getTag();
			// The activity is told to submit only when the group reports that it really added the
			// channel.
			if (aUserChannelGroup.addChannel(holder.id)) {
				if (aActivity instanceof EditChannelsActivity) {
					((EditChannelsActivity)aActivity).onChannelsSubmit();
				}
			}
		}
	};
    
    private View.OnClickListener aOnDelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final ViewHolder holder = (ViewHolder) v.getTag();
			// The activity is told to submit only when the group reports that it really removed
			// the channel.
			if (aUserChannelGroup.removeChannel(holder.id)) {
				if (aActivity instanceof EditChannelsActivity) {
					((EditChannelsActivity)aActivity).onChannelsSubmit();
				}
			}
		}
		
	};

	/** Holder used for performance optimization and lazy loading */
	private static class ViewHolder {
		ScaleFitImageView viewImage;
		TextView viewText;
		View viewRoot;
		ImageView viewIcon;
		/**
		 * Text last written to viewText.
		 */
		String text;
		/**
		 * Channel id of the bound row; 0 means no logo target is created.
		 */
		int id;
		/**
		 * Current logo load; ImageTarget callbacks compare themselves to this field to detect that
		 * they were replaced.
		 */
		ImageTarget imageTarget;
	}

	/** Used callback for loading and working with the channel logo */
	private static class ImageTarget extends AbstractImageTarget {
		
		private final ViewHolder holder;
		
		protected ImageTarget(ViewHolder holder, int id) {
			super(holder.viewRoot.getContext(), null, null, id, 0, null);
			this.holder = holder;
		}
	
		@Override
		protected void onChannelBitmap(Bitmap bitmap, boolean fromRes) {
			// A replaced target revokes itself instead of overwriting the logo of the channel the
			// row shows now.
			if (this != holder.imageTarget) {
				// canceled, do not set bitmap
				revoke();
				return;
			}
			holder.viewImage.setImageBitmap(bitmap);
		}

		@Override
		protected void onRevokeBitmap() {
			// A replaced target must not clear the image that belongs to its successor.
			if (this != holder.imageTarget) {
				// canceled, do not set bitmap
				return;
			}
			
			holder.viewImage.setImageDrawable(null);

		}
	}

	@Override
	public boolean addItem(long pId) {
		// Ids that do not fit an int or are not positive are rejected without touching the group.
		int id = toIntId(pId);
		
		if (id != -1) {
			return aUserChannelGroup.addChannel(id);
		} else {
			return false;
		}
	}

	@Override
	public boolean addItem(Channel pChannel) {
		if (pChannel != null) {
			return aUserChannelGroup.addChannel(pChannel);
		} else {
			return false;
		}
	}

	@Override
	public boolean removeItem(long pId) {
		final int id = toIntId(pId); 
		return (-1 != id) && aUserChannelGroup.removeChannel(id);
	}

	@Override
	public boolean removeItem(Channel pChannel) {
		if (pChannel != null) {
			return aUserChannelGroup.removeChannel(pChannel);
		} else {
			return false;
		}
	}

	@Override
	public boolean sortItem(long pId, long pToPos) {
		final int id = toIntId(pId); 
		final int toPos = toIntPosition(pToPos);
		// Both the id and the target position must convert, and only then is the group asked to
		// move the channel.
		return (-1 != id) && (-1 != toPos) && aUserChannelGroup.sortChannel(id, toPos);
	}

	@Override
	public boolean sortItem(Channel pId, long pToPos) {
		final int toPos = toIntPosition(pToPos);
		return (null != pId) && (-1 != toPos) && aUserChannelGroup.sortChannel(pId, toPos);
	}

	@Override
	public long getMovingItemId() {
		return aMovingId;
	}

	@Override
	public boolean setMovingItem(long pId) {
		final int id = toIntId(pId);
		if (id != aMovingId) {
			aMovingId = id;
			return true;
		}
		return false;
	}

	@Override
	public boolean hasItem(long pId) {
		final int id = toIntId(pId); 
		return (-1 != id) && aUserChannelGroup.hasChannel(id);
	}

	@Override
	public boolean isModifiable() {
		return true;
	}

	public Mode getMode() {
		return aMode;
	}
	
	public void setMode(Mode pMode) {
		if (aMode != pMode) {
			aMode = pMode;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Maps a long id to an int, or -1 when the cast loses bits (for example 5000000000) or the id
	 * is zero or negative.
	 */
	private static int toIntId(long pId) {
		final int id =(int) pId;
		if (pId != id) {
			return -1;
		}
		if (id <= 0) {
			return -1;
		}
		return id;
	}

	/**
	 * Like toIntId, but 0 is a valid position and only negative values or values beyond int range
	 * give -1.
	 */
	private static int toIntPosition(long pPosition) {
		final int position = (int) pPosition;
		if (pPosition != position) {
			return -1;
		}
		if (position < 0) {
			return -1;
		}
		return position;
	}
}
