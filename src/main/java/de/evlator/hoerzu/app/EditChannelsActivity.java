/*
 * Runs the channel-list editor: the user's own channels sit in one list, and a second list of
 * available channels can be pulled open beside it so channels can be dragged across. On phones the
 * available list is a container that slides up from the bottom by animating its top margin. On
 * tablets it is a right-hand panel that slides in by animating its left margin, while the user
 * list's padding shifts to match. A MODE value (reorder, add, delete) drives the hint image, a
 * first-use overlay counted in shared preferences, and the selected state of the toolbar buttons.
 * Drag handling lives in DragAdapter objects stored as list tags; a finished drag calls
 * onChannelsSubmit, which saves dirty session edits through a save activity or commits them
 * directly. Mode and overlay state are written to the instance-state bundle and replayed through
 * the click handlers in onCreate.
 */
package de.evlator.hoerzu.app;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import de.lorvanix.hoerzu.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.DragDataType;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.hoerzu.model.AddChannelAdapter;
import de.evlator.hoerzu.model.EditChannelAdapter;
import de.evlator.hoerzu.model.FilteredAddChannelAdapter;
import de.evlator.hoerzu.model.IRefreshData;
import de.evlator.hoerzu.model.session.Session;
import de.evlator.hoerzu.ui.SizeView;
import de.evlator.ui.DragFrameLayout;
import de.evlator.ui.EditText;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;

public class EditChannelsActivity extends AbstractHoerzuActivity
    implements DragFrameLayout.IOnDragStateChangeListener
{
    /**
     * Request code for the save activity; onActivityResult routes only this code to
     * onHandleSaveChannelsResult.
     */
    private static final int REQUEST_CODE_SAVE_CHANNELS = 3;
    /**
     * Package-visible, with the same value as REQUEST_CODE_SAVE_CHANNELS.
     */
    static final int REQUEST_CODE_LAST = 3;
    private static final int REQUEST_CODE_FIRST = 2;

    /**
     * Name of the private preferences file that holds the overlay counter.
     */
    private static final String PREF_CHANNELS = "pref_channels";
    /**
     * Counter key raised on each counted entry into add mode; changeMode shows the overlay only
     * while it is at most MAX_ALLOWED_OVERLAY_COUNT.
     */
    private static final String PROP_CHANNEL_OVERLAY = "channel_overlay";
    /**
     * The counter is raised before it is compared, so counted entries 1, 2 and 3 show the overlay
     * and the fourth (value 4) does not.
     */
    private static final int MAX_ALLOWED_OVERLAY_COUNT = 3;

    /**
     * Adapter of the user's channels. It keeps its own DND/DEL mode, which is separate from aMode
     * and is toggled in step with it.
     */
    private EditChannelAdapter aAdapter;
    /**
     * Adapter of the available channels: a plain AddChannelAdapter on phones, and a
     * FilteredAddChannelAdapter wrapping one on tablets. It is cast to ModifyAdapter or
     * IRefreshData where those calls are needed.
     */
    private BaseAdapter aAddAdapter;

    /**
     * Last slide animator started; isInTransition reads it so that clicks are ignored while a
     * slide runs.
     */
    private ValueAnimator aAnimator;

    private ListView aAdapterView;
    /**
     * Tablet-only right panel. Its left margin is its x position: equal to the root width means
     * parked off the right edge, half the width means fully open.
     */
    private View aContainerRight;
    private ViewGroup aRoot;
    /**
     * Phone-only container of the available list; its top margin sets how far it is pulled up over
     * the user list.
     */
    private View aChannelAddListViewContainer;
    private ListView aChannelAddListView;
    /**
     * Set once in onCreate; selects phone or tablet layout, drag handlers, slide animation and
     * visibility test.
     */
    private boolean aIsTablet;

    /**
     * Delegate with an empty rectangle that only records each touch in aTracePoint; the long-click
     * handler uses that point as the drag start.
     */
    private TouchDelegate aTraceTouch;
    private Point aTracePoint = new Point();

    /**
     * Same touch-point recorder for the available list, feeding aTracePointAdd.
     */
    private TouchDelegate aTraceTouchAdd;
    private Point aTracePointAdd = new Point();

    /**
     * MODE_NUM matches none of the real modes, so the first changeMode call to any of them always
     * takes effect.
     */
    private enum MODE
    {
        MODE_DND,
        MODE_ADD,
        MODE_DEL,
        MODE_NUM
    }

    /**
     * Cleared on tablets when the quarter-width column beside the list is too narrow;
     * showChannelHint then hides the hint every time.
     */
    private boolean aCanShowHints = true;

    /**
     * Orientation recorded in the saved state, or -1 on a fresh start. An add-mode entry is
     * counted only when this is -1 or the user opened the panel, so a rotation that restores add
     * mode does not raise the counter.
     */
    private int aOldOrientation = -1;
    /**
     * Orientation at creation, saved as "buildFor" so that the next instance can tell it was
     * restored.
     */
    private int aCreateForOrientation = -1;
    /**
     * Set when the user taps the overlay's close button. It keeps the overlay hidden until the
     * user opens the add panel by hand again, which clears it.
     */
    private boolean aOverlayClosedByUser = false;
    /**
     * True only when the user's own click opened the add panel, so that entry is counted even
     * right after a restore.
     */
    private boolean aOverlayOpenByUser = false;
    /**
     * Blocks a second long-click drag while one is running; set by the long-click handlers and
     * cleared in the ACTION_DRAG_ENDED branches.
     */
    private boolean aIsDragging = false;

    private MODE aMode = MODE.MODE_NUM;
    /**
     * Acts only on a real change, so repeated calls neither count the overlay twice nor hide the
     * keyboard again. Reorder and delete show the row hint and hide the overlay; add hides the
     * hint and may show the overlay.
     */
    private void changeMode(MODE newMode)
    {
        if(aMode != newMode)
        {
            aMode = newMode;
            if(aMode == MODE.MODE_DEL || aMode == MODE.MODE_DND)
            {
                showChannelHint(true, aMode);
                showChannelHintOverlay(false);
                // Focus moves to the main frame so that the search field gives it up and the
                // keyboard stays closed.
                SoftInputUtil.hideSoftKeyboardRecursive(getMainFrame());
                if(getMainFrame() != null)
                {
                    getMainFrame().requestFocus();
                }
            }
            else if(MODE.MODE_ADD == aMode)
            {
                final SharedPreferences preferences = getSharedPreferences(PREF_CHANNELS, MODE_PRIVATE);
                // Example: on a fresh launch aOldOrientation is -1, so the first add raises the
                // counter from 0 to 1 and the overlay shows. After a rotation that restores add
                // mode, aOldOrientation holds the saved orientation and the click flag is false,
                // so the counter stays where it is.
                if(aOldOrientation == -1 || aOverlayOpenByUser)
                {
                    preferences.edit().putInt(PROP_CHANNEL_OVERLAY, preferences.getInt(PROP_CHANNEL_OVERLAY, 0) + 1).apply();
                }
                // Reset here so that only the first add entry after a restore is exempt from
                // counting.
                aOldOrientation = -1;
                aOverlayOpenByUser = false;
                if(preferences.getInt(PROP_CHANNEL_OVERLAY, 0) <= MAX_ALLOWED_OVERLAY_COUNT && !aOverlayClosedByUser)
                {
                    showChannelHintOverlay(true);
                }
                showChannelHint(false, MODE.MODE_ADD);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupLayout(
            R.layout.navigation_top_default,
            R.layout.navigation_editchannels,
            -1,
            -1,
            -1,
            R.layout.mainframe_editchannels
        );

        setTopTitle("Senderliste");
        setNavigationItemSelected(KlackViewEnum.sender, true, false);
        setTopBackEnabled(true);
        setTopLogoEnabled(false);

        // Layout setup must come before the mode restore below: onAddChannelsClicked returns early
        // while aAdapter is still null.
        aIsTablet = AbstractApplication.isTabletApp(this);
        if(!aIsTablet)
        {
            initDragLayout();
        }
        else
        {
            initTabletLayout();
        }

        aCreateForOrientation = getResources().getConfiguration().orientation;
        if(savedInstanceState != null)
        {
            aOldOrientation = savedInstanceState.getInt("buildFor", -1);
            aOverlayClosedByUser = savedInstanceState.getBoolean("overlayClosedByUser", false);
            // The saved ordinal is mapped back to MODE; a missing key reads as 0, which is
            // MODE_DND. MODE_NUM has no case, so nothing is replayed for it. The click handlers
            // are passed a null view so the replay does not count as a user action.
            switch(MODE.values()[savedInstanceState.getInt("mode", 0)])
            {
                case MODE_DND:
                {
                    changeMode(MODE.MODE_DND);
                } break;

                case MODE_ADD:
                {
                    onAddChannelsClicked(null);
                } break;

                case MODE_DEL:
                {
                    // This toggles the adapter's mode, so it ends in delete mode only if the new
                    // adapter does not already start in DEL.
                    onToggleDeleteChannelsClicked(null);
                } break;
            }
            // The overlay's earlier visibility is restored on its own, because changeMode may have
            // kept it hidden once the counter passed the limit.
            if(savedInstanceState.getBoolean("overlay", false) && aMode == MODE.MODE_ADD)
            {
                showChannelHintOverlay(true);
            }
        }
        else
        {
            changeMode(MODE.MODE_DND);
        }

        final View close = findViewById(R.id.channel_hint_overlay_close);
        if(close != null)
        {
            // Closing by hand is remembered in aOverlayClosedByUser, so re-entering add mode
            // without a click does not bring the overlay back.
            close.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    aOverlayClosedByUser = true;
                    showChannelHintOverlay(false);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // Only a visible overlay is recorded; a missing overlay view is saved as false.
        outState.putBoolean("overlay", findViewById(R.id.channel_hint_overlay) != null && findViewById(R.id.channel_hint_overlay).getVisibility() == View.VISIBLE);
        outState.putInt("mode", aMode.ordinal());
        // The creation orientation is stored so that the next onCreate reads it back as
        // aOldOrientation.
        outState.putInt("buildFor", aCreateForOrientation);
        outState.putBoolean("overlayClosedByUser", aOverlayClosedByUser);
        super.onSaveInstanceState(outState);
    }

    private void initTabletLayout()
    {
        aRoot = findViewById(R.id.mainframe_editchannels);
        if(aRoot != null)
        {
            // The search icon applies the trimmed search text as the channel filter; only the
            // tablet's FilteredAddChannelAdapter reacts to it.
            final View icon = aRoot.findViewById(R.id.icon_channel_search);
            if(icon != null)
            {
                icon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        final View edit = findViewById(R.id.edittext_channel_search);
                        if(edit instanceof EditText)
                        {
                            onChannelFilterChanged(((EditText)edit).getText().toString().trim());
                        }
                    }
                });
            }

            // The available list is set up before the user list.
            initAvailableChannelList();
            initUserChannelList();
            aContainerRight = findViewById(R.id.container_right);
            if(aAdapterView != null && aContainerRight != null)
            {
                // Both panel sizes depend on the root width, which exists only after the first
                // layout, so a one-shot listener that removes itself does the sizing.
                aRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        aRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        final int width = aRoot.getWidth();
                        // Example: for a root width of 1200 the user list gets 300 px padding on
                        // each side and sits centered. The right panel is 600 wide and parked at
                        // left margin 1200, just past the right edge.
                        aAdapterView.setPadding(width / 4, aAdapterView.getPaddingTop(), width / 4, aAdapterView.getPaddingBottom());
                        final ViewGroup.MarginLayoutParams rightLp = (ViewGroup.MarginLayoutParams)aContainerRight.getLayoutParams();
                        rightLp.width = width / 2;
                        rightLp.leftMargin = width;
                        aContainerRight.setLayoutParams(rightLp);
                        initChannelHints();
                        // Add mode restored before layout could not place the panel, so it is
                        // opened here; changeMode sees no change because aMode is already ADD.
                        if(aMode == MODE.MODE_ADD)
                            onAddChannelsClicked(null);
                    }
                });
            }
        }
    }

    /**
     * Sizes the hint image to the free quarter-width column next to the centered user list, once
     * that column's width is known.
     */
    private void initChannelHints()
    {
        if(aRoot != null)
        {
            final ViewGroup wrap = aRoot.findViewById(R.id.channels_hint_container_2);
            if(wrap != null)
            {
                wrap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        aRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        final int width = aRoot.getWidth() / 4;
                        // When the column is too narrow, hints are switched off for the rest of
                        // this activity and nothing is resized.
                        if(width <= getResources().getDimensionPixelOffset(R.dimen.edit_channel_hint_min_available_width))
                        {
                            aCanShowHints = false;
                            return;
                        }
                        final boolean zeroMargin;
                        final int w;
                        // The column is capped at the max dimension. A capped width keeps a 10dp
                        // left margin; an uncapped one is centered instead. For example, w = 400
                        // gives an image 360 px wide.
                        if(width > getResources().getDimensionPixelOffset(R.dimen.edit_channel_hint_max_available_width))
                        {
                            w = getResources().getDimensionPixelOffset(R.dimen.edit_channel_hint_max_available_width);
                            zeroMargin = false;
                        }
                        else
                        {
                            w = width;
                            zeroMargin = true;
                        }
                        final View source = wrap.findViewById(R.id.channels_hint_text);
                        if(source != null)
                        {
                            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)source.getLayoutParams();
                            lp.width = (int)(w * 0.9f);
                            if(zeroMargin)
                            {
                                lp.gravity = Gravity.CENTER_HORIZONTAL;
                            }
                            else
                            {
                                // 10dp is converted to pixels with the screen density.
                                lp.leftMargin = (int)(10.0f * getResources().getDisplayMetrics().density);
                            }
                            source.setLayoutParams(lp);
                        }
                    }
                });
            }
        }
    }

    private void initDragForUserPhone()
    {
        // The DragAdapter is stored as the list's tag, where the long-click handler fetches it to
        // start drags. This handler inserts a channel dragged in from the available list and keeps
        // the moving channel at the row under the finger.
        aAdapterView.setTag(new DragAdapter(aAdapterView, getMainFrame()){

            // Per-drag state, reset at drag end; -1 means no channel or no row yet.
            private int aCurrentChannelId = -1;
            private int aCurrentChannelPos = -1;
            // Set by ACTION_DRAG_STARTED and cleared at the end. It decides whether leaving the
            // list removes the channel and whether the end forces a refresh.
            private boolean aOwnerStarted;
            private int aLastEvent = -1;

            @Override
            public boolean accepts(final DragData data)
            {
                return data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL);
            }

            @Override
            public boolean onDragEvent(final DragEvent event)
            {
                if(aLastEvent != event.action)
                {
                    aLastEvent = event.action;
                }
                boolean refresh = false;
                switch(event.action)
                {
                    case DragEvent.ACTION_DRAG_STARTED:
                    {
                        aOwnerStarted = true;
                    } break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                    {
                        if(event.data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL))
                        {
                            // The channel id comes from the drag data. Without a channel entry it
                            // stays -1 and every location event is ignored.
                            aCurrentChannelId = event.data.<Number>getData(DragDataType.DRAG_DATA_TYPE_CHANNEL).intValue();
                        }
                    } break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                    {
                        if(aCurrentChannelId != -1)
                        {
                            // The 4dp spacer header takes list position 0, so pointToPosition 3
                            // maps to adapter index 2.
                            final int position = aAdapterView.pointToPosition((int)event.x, (int)event.y);
                            if(position != AdapterView.INVALID_POSITION)
                            {
                                final int pos = position - aAdapterView.getHeaderViewsCount();
                                boolean changed = false;
                                // A channel arriving from the available list is inserted on its
                                // first hover over a row. It is then marked as the moving item,
                                // and the list redraws only if either call reports a change.
                                if(!aAdapter.hasItem(aCurrentChannelId))
                                {
                                    changed = aAdapter.addItem(aCurrentChannelId);
                                }
                                if(aAdapter.setMovingItem(aCurrentChannelId) || changed)
                                {
                                    refresh = true;
                                }

                                // The list is re-sorted only when the row under the finger
                                // changes. Hovering index 2 and then index 3 calls sortItem(id, 3)
                                // once, however many location events arrive over row 3.
                                if(aCurrentChannelPos != pos)
                                {
                                    if(aAdapter.sortItem(aCurrentChannelId, pos) || refresh)
                                    {
                                        refresh = true;
                                    }
                                    aCurrentChannelPos = pos;
                                }
                            }
                            else
                            {
                                // Over no row, for example the footer, the channel is still
                                // inserted and marked but not moved to a position.
                                if(!aAdapter.hasItem(aCurrentChannelId))
                                {
                                    boolean changed = aAdapter.addItem(aCurrentChannelId);
                                    if(aAdapter.setMovingItem(aCurrentChannelId) || changed)
                                    {
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    } break;
                    case DragEvent.ACTION_DRAG_EXITED:
                    {
                        // A channel is removed on exit only if this list did not start the drag,
                        // that is, only if it came from the available list. A channel being
                        // reordered within the list stays.
                        if(!aOwnerStarted)
                        {
                            aAdapter.removeItem(aCurrentChannelId);
                        }
                        aCurrentChannelPos = -1;
                        refresh = true;
                    } break;
                    case DragEvent.ACTION_DROP:
                    {
                        // Dropping clears the moving marker; refresh follows whether that changed
                        // anything.
                        refresh = aAdapter.setMovingItem(-1);
                    } break;
                    case DragEvent.ACTION_DRAG_ENDED:
                    {
                        // Every drag end submits edits, puts the trace delegate back and resets
                        // the per-drag state. A drag started here always rebinds the list, so the
                        // row hidden on long click is drawn again.
                        onChannelsSubmit();
                        final boolean refreshIt = aOwnerStarted;
                        aAdapterView.setTouchDelegate(aTraceTouch);
                        refresh = (aAdapter.setMovingItem(-1) || refreshIt);
                        aCurrentChannelPos = -1;
                        aCurrentChannelId = -1;
                        aOwnerStarted = false;
                        setIsDraggingChannel(false);
                    } break;
                }
                if(refresh)
                {
                    aAdapter.notifyDataSetChanged();
                }

                return true;
            }
        });
    }

    private void initDragForUserTablet()
    {
        // Tablet drags pass options through view tags read by the drag layer: layer elevation 1
        // here (2 on the available list) and a flag to ignore the vertical offset.
        aAdapterView.setTag(de.lorvanix.base.R.id.drag_adapter_view_layer_elevation, 1);
        aAdapterView.setTag(de.lorvanix.base.R.id.drag_adapter_view_ignore_vertical_offset, true);
        // Follows the same event flow as the phone handler and is built with the extra constructor
        // flag set.
        aAdapterView.setTag(new DragAdapter(aAdapterView, getMainFrame(), true){

            private int aCurrentChannelId = -1;
            private int aCurrentChannelPos = -1;
            private boolean aOwnerStarted;
            private int aLastEvent = -1;

            @Override
            public boolean accepts(final DragData data)
            {
                return data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL);
            }

            @Override
            public boolean onDragEvent(final DragEvent event)
            {
                if(aLastEvent != event.action)
                {
                    aLastEvent = event.action;
                }
                boolean refresh = false;
                switch(event.action)
                {
                    case DragEvent.ACTION_DRAG_STARTED:
                    {
                        aOwnerStarted = true;
                    } break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                    {
                        if(event.data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL))
                        {
                            aCurrentChannelId = event.data.<Number>getData(DragDataType.DRAG_DATA_TYPE_CHANNEL).intValue();
                        }
                    } break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                    {
                        if(aCurrentChannelId != -1)
                        {
                            final int position = aAdapterView.pointToPosition((int)event.x, (int)event.y);
                            if(position != AdapterView.INVALID_POSITION)
                            {
                                final int pos = position - aAdapterView.getHeaderViewsCount();
                                boolean changed = false;
                                if(!aAdapter.hasItem(aCurrentChannelId))
                                {
                                    changed = aAdapter.addItem(aCurrentChannelId);
                                }
                                if(aAdapter.setMovingItem(aCurrentChannelId) || changed)
                                {
                                    refresh = true;
                                }

                                if(aCurrentChannelPos != pos)
                                {
                                    // Unlike the phone handler, the re-sort result is combined
                                    // with the insertion flag rather than the earlier refresh
                                    // flag.
                                    if(aAdapter.sortItem(aCurrentChannelId, pos) || changed)
                                    {
                                        refresh = true;
                                    }
                                    aCurrentChannelPos = pos;
                                }
                            }
                            else
                            {
                                if(!aAdapter.hasItem(aCurrentChannelId))
                                {
                                    boolean changed = aAdapter.addItem(aCurrentChannelId);
                                    if(aAdapter.setMovingItem(aCurrentChannelId) || changed)
                                    {
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    } break;
                    case DragEvent.ACTION_DRAG_EXITED:
                    {
                        // Exiting always removes the channel here, even one this list started
                        // dragging; the next hover over a row inserts it again.
                        aAdapter.removeItem(aCurrentChannelId);
                        aCurrentChannelPos = -1;
                        refresh = true;
                    } break;
                    case DragEvent.ACTION_DROP:
                    {
                        refresh = aAdapter.setMovingItem(-1);
                    } break;
                    case DragEvent.ACTION_DRAG_ENDED:
                    {
                        // Same end-of-drag steps as the phone handler: submit edits, restore the
                        // delegate, reset the state and release the drag guard.
                        onChannelsSubmit();
                        final boolean refreshIt = aOwnerStarted;
                        aAdapterView.setTouchDelegate(aTraceTouch);
                        refresh = (aAdapter.setMovingItem(-1) || refreshIt);
                        aCurrentChannelPos = -1;
                        aCurrentChannelId = -1;
                        aOwnerStarted = false;
                        setIsDraggingChannel(false);
                    } break;
                }
                if(refresh)
                {
                    aAdapter.notifyDataSetChanged();
                }

                return true;
            }
        });
    }

    private void initUserChannelList()
    {
        aAdapterView = findViewById(R.id.adapterView);

        // A 4dp spacer header is added above the rows, which is why the drag handlers subtract
        // getHeaderViewsCount.
        final View view = new View(this);
        view.setMinimumHeight((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics())));

        aAdapterView.addHeaderView(view);
        aAdapterView.setFooterDividersEnabled(false);
        aAdapterView.setHeaderDividersEnabled(false);
        // The footer is a SizeView bound to the available-list container and added as not
        // selectable. On tablets that container field is never assigned.
        final SizeView sizeView = new SizeView(this);
        sizeView.setView(aChannelAddListViewContainer);
        aAdapterView.addFooterView(sizeView, null, false);

        // aAdapter becomes non-null here; onAddChannelsClicked and showChannelHint check it.
        aAdapterView.setAdapter(aAdapter = new EditChannelAdapter(this, getSession()));

        // Records each touch position before the default handling, so the long-click listener
        // knows where the finger was.
        aTraceTouch = new TouchDelegate(new Rect(), aAdapterView){
            @Override
            public boolean onTouchEvent(final MotionEvent event)
            {
                aTracePoint.set((int)event.getX(), (int)event.getY());
                return super.onTouchEvent(event);
            }
        };
        aAdapterView.setTouchDelegate(aTraceTouch);

        if(aIsTablet)
            initDragForUserTablet();
        else
            initDragForUserPhone();

        // A long press starts a drag unless the adapter is in delete mode or a drag is already
        // running. It is consumed in every case.
        aAdapterView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // Only rows built as ViewGroups can be dragged, because their first child is
                // rendered into the drag image.
                if(view instanceof ViewGroup)
                {
                    if(aAdapter.getMode() != EditChannelAdapter.Mode.DEL
                        && !aIsDragging)
                    {
                        setIsDraggingChannel(true);
                        final DragAdapter adapter = (DragAdapter)aAdapterView.getTag();
                        // The channel id comes from the row id. The x offset is row left minus
                        // touch x, and the y offset is minus half the row height. Example: a touch
                        // at x = 120 on a row starting at 0 gives an offset of -120, so the image
                        // lines up with the row and is centered vertically on the finger.
                        adapter.startDrag(
                            new EditChannelAdapter.ChannelDragData((int)id),
                            aAdapterView,
                            aTracePoint.x,
                            aTracePoint.y,
                            DragDrawableBuilder.build(((ViewGroup)view).getChildAt(0)),
                            -aTracePoint.x + view.getLeft(),
                            -view.getHeight() / 2
                        );
                        // The real row is hidden while its image is dragged; the forced refresh at
                        // drag end rebinds it.
                        view.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            }
        });
    }

    private void initDragLayout()
    {
        // A DragFrameLayout found anywhere in the main frame reports drags of the add container to
        // onDragStateChanged.
        final View gestureLayout = ViewUtil.findViewByClass(getMainFrame(), DragFrameLayout.class);
        if(gestureLayout != null)
        {
            ((DragFrameLayout)gestureLayout).setOnDragStateChangeListener(this);
        }
        // The container must be found before initUserChannelList binds the SizeView footer to it.
        createAddList();
        initUserChannelList();

        // Once the frame has a height, the container is parked so that only its drag handle shows.
        // Example: a frame of 1000 with a handle of 80 gives a top margin of 920.
        getMainFrame().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                getMainFrame().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final View view = aChannelAddListViewContainer;
                if(view != null)
                {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                    if(lp.topMargin != getMainFrame().getHeight())
                    {
                        final int listDragVisible = getResources().getDimensionPixelOffset(R.dimen.addChannelListDragElementHeight);
                        lp.topMargin = getMainFrame().getHeight() - listDragVisible;
                        view.setLayoutParams(lp);
                        doRefresh();
                        // Add mode restored before layout could not open the list without a
                        // height, so it is reapplied here.
                        if(aMode == MODE.MODE_ADD && !isAddChannelViewVisible())
                            onAddChannelsClicked(null);
                    }
                }
            }
        });
    }

    private void initDragForAvailableChannelsPhone()
    {
        // Phones use the unfiltered adapter, so onChannelFilterChanged has no effect here.
        aChannelAddListView.setAdapter(aAddAdapter = new AddChannelAdapter(getSession(), this));
        aChannelAddListView.setTag(new DragAdapter(aChannelAddListView, getMainFrame()){

            private int aCurrentChannelId = -1;
            private int aCurrentChannelPos = -1;
            private boolean aOwnerStarted;
            private int aLastEvent = -1;

            @Override
            public boolean accepts(final DragData data)
            {
                return data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL);
            }

            @Override
            public boolean onDragEvent(final DragEvent event)
            {
                if(aLastEvent != event.action)
                {
                    aLastEvent = event.action;
                }

                boolean refresh = false;
                switch(event.action)
                {
                    case DragEvent.ACTION_DRAG_STARTED:
                    {
                        aOwnerStarted = true;
                    } break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                    {
                        if(event.data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL))
                        {
                            aCurrentChannelId = event.data.<Number>getData(DragDataType.DRAG_DATA_TYPE_CHANNEL).intValue();
                        }
                    } break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                    {
                        // This list only marks the moving row while it started the drag and the
                        // finger is over a row. It never inserts or removes channels.
                        if(aCurrentChannelId != -1 && aChannelAddListView.pointToPosition((int)event.x, (int)event.y) != AdapterView.INVALID_POSITION && aOwnerStarted)
                        {
                            refresh = ((ModifyAdapter)aAddAdapter).setMovingItem(aCurrentChannelId);
                        }
                    } break;
                    case DragEvent.ACTION_DRAG_EXITED:
                    {
                        // Leaving the list only redraws it.
                        refresh = true;
                    } break;
                    case DragEvent.ACTION_DROP:
                    {
                        refresh = ((ModifyAdapter)aAddAdapter).setMovingItem(-1);
                    } break;
                    // Unlike the other three handlers, this end branch does not call
                    // onChannelsSubmit, and it leaves the channel id, position and owner flag as
                    // they are.
                    case DragEvent.ACTION_DRAG_ENDED:
                    {
                        final boolean refreshIt = aOwnerStarted;
                        aChannelAddListView.setTouchDelegate(aTraceTouchAdd);
                        refresh = (((ModifyAdapter)aAddAdapter).setMovingItem(-1) || refreshIt);
                        setIsDraggingChannel(false);
                    } break;
                }
                if(refresh)
                {
                    aAddAdapter.notifyDataSetChanged();
                }

                return true;
            }
        });
    }

    private void initDragForAvailableChannelsTablet()
    {
        // The adapter is wrapped in the filter so that the search icon can narrow the list.
        final AddChannelAdapter adapter = new AddChannelAdapter(getSession(), this);
        aChannelAddListView.setAdapter(aAddAdapter = new FilteredAddChannelAdapter(adapter));
        // Elevation 2 for this list versus 1 for the user list.
        aChannelAddListView.setTag(de.lorvanix.base.R.id.drag_adapter_view_layer_elevation, 2);
        aChannelAddListView.setTag(de.lorvanix.base.R.id.drag_adapter_view_ignore_vertical_offset, true);
        aChannelAddListView.setTag(new DragAdapter(aChannelAddListView, getMainFrame(), true){

            private int aCurrentChannelId = -1;
            private int aCurrentChannelPos = -1;
            private boolean aOwnerStarted;
            private int aLastEvent = -1;

            @Override
            public boolean accepts(final DragData data)
            {
                return data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL);
            }

            @Override
            public boolean onDragEvent(final DragEvent event)
            {
                if(aLastEvent != event.action)
                {
                    aLastEvent = event.action;
                }
                boolean refresh = false;
                switch(event.action)
                {
                    case DragEvent.ACTION_DRAG_STARTED:
                    {
                        aOwnerStarted = true;
                    } break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                    {
                        if(event.data.hasType(DragDataType.DRAG_DATA_TYPE_CHANNEL))
                        {
                            aCurrentChannelId = event.data.<Number>getData(DragDataType.DRAG_DATA_TYPE_CHANNEL).intValue();
                        }
                    } break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                    {
                        if(aCurrentChannelId != -1)
                        {
                            final int position = aChannelAddListView.pointToPosition((int)event.x, (int)event.y);
                            if(position != AdapterView.INVALID_POSITION)
                            {
                                boolean changed = false;
                                // On tablets, a channel dragged over this list, for example back
                                // out of the user list, is inserted here and marked as moving.
                                if(!((ModifyAdapter)aAddAdapter).hasItem(aCurrentChannelId))
                                {
                                    changed = ((ModifyAdapter)aAddAdapter).addItem(aCurrentChannelId);
                                }
                                if(((ModifyAdapter)aAddAdapter).setMovingItem(aCurrentChannelId) || changed)
                                {
                                    refresh = true;
                                }
                            }
                            else
                            {
                                if(!((ModifyAdapter)aAddAdapter).hasItem(aCurrentChannelId))
                                {
                                    boolean changed = ((ModifyAdapter)aAddAdapter).addItem(aCurrentChannelId);
                                    if(((ModifyAdapter)aAddAdapter).setMovingItem(aCurrentChannelId) || changed)
                                    {
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    } break;
                    case DragEvent.ACTION_DRAG_EXITED:
                    {
                        refresh = true;
                    } break;
                    case DragEvent.ACTION_DROP:
                    {
                        refresh = ((ModifyAdapter)aAddAdapter).setMovingItem(-1);
                    } break;
                    case DragEvent.ACTION_DRAG_ENDED:
                    {
                        // The submit runs first. For a drag started here, the user adapter's
                        // moving marker is also cleared and that list redrawn, since the channel
                        // was inserted there while crossing it.
                        onChannelsSubmit();
                        final boolean refreshIt;
                        if(aOwnerStarted)
                        {
                            aAdapter.setMovingItem(-1);
                            aAdapter.notifyDataSetChanged();
                            refreshIt = true;
                        }
                        else
                            refreshIt = false;
                        aChannelAddListView.setTouchDelegate(aTraceTouchAdd);
                        refresh = (((ModifyAdapter)aAddAdapter).setMovingItem(-1) || refreshIt);
                        aCurrentChannelPos = -1;
                        aCurrentChannelId = -1;
                        aOwnerStarted = false;
                        setIsDraggingChannel(false);
                    } break;
                }
                if(refresh)
                {
                    aAddAdapter.notifyDataSetChanged();
                }

                return true;
            }
        });
    }

    private void initAvailableChannelList()
    {
        aChannelAddListView = findViewById(R.id.channel_list_add);
        // The adapter and drag handler are installed before the touch delegate and long-click
        // listener that depend on them.
        if(aIsTablet)
            initDragForAvailableChannelsTablet();
        else
            initDragForAvailableChannelsPhone();

        // Records each touch so the long-click handler can start the drag image at the finger's x
        // position.
        aTraceTouchAdd = new TouchDelegate(new Rect(), aChannelAddListView){
            @Override
            public boolean onTouchEvent(final MotionEvent event)
            {
                aTracePointAdd.set((int)event.getX(), (int)event.getY());
                return super.onTouchEvent(event);
            }
        };
        aChannelAddListView.setTouchDelegate(aTraceTouchAdd);

        aChannelAddListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // A long press during a running drag is consumed without starting another.
                if(aIsDragging)
                    return true;
                setIsDraggingChannel(true);
                final DragAdapter adapter = (DragAdapter)aChannelAddListView.getTag();
                // The row itself is the drag source. The start y is half the row height rather
                // than the traced y, and the image gets the available-list background colour.
                adapter.startDrag(
                    new EditChannelAdapter.ChannelDragData((int)id),
                    view,
                    aTracePointAdd.x,
                    view.getHeight() / 2,
                    DragDrawableBuilder.build(((ViewGroup)view).getChildAt(0), false, ContextCompat.getColor(view.getContext(), R.color.add_channel_bg), 0x27000000),
                    -aTracePointAdd.x,
                    -view.getHeight() / 2
                );
                // The row is hidden while dragged; a refresh at drag end rebinds it.
                view.setVisibility(View.INVISIBLE);
                return true;
            }
        });
    }


    /*
        Drag der Add-Channel List
     */
    private void createAddList()
    {
        // Phone-only: the container must exist before the list inside it is wired up.
        aChannelAddListViewContainer = findViewById(R.id.channel_list_add_container);
        initAvailableChannelList();
    }

    /**
     * Runs only when the session's edit copy is dirty. With an active session a save activity is
     * started and its result comes back through onActivityResult. Without one, an OK result is
     * passed in directly so the edits are committed, and the view is refreshed. Either way the
     * session then switches current data to the user and both adapters reload.
     */
    public void onChannelsSubmit()
    {
        final Session session = getSession();
        if(session.isEditUserChannelGroupsDirty())
        {
            if(session.hasSession())
            {
                final Intent intent = SaveSettingsProgressActivity.createIntent(this, true, false);
                // If createIntent returns null no save activity starts, but the switch and reload
                // after this branch still run.
                if(intent != null)
                {
                    clearShortMessage();
                    startActivityForResult(intent, REQUEST_CODE_SAVE_CHANNELS);
                }
            }
            else
            {
                // Calling onActivityResult directly reuses the same commit path a successful save
                // would take.
                onActivityResult(REQUEST_CODE_SAVE_CHANNELS, RESULT_OK, null);
                doRefresh();
            }
            session.switchCurrentToUser();
            aAdapter.onChanged();
            ((IRefreshData)aAddAdapter).refreshData();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only the save request code is handled here; every result is also passed on to super.
        switch(requestCode)
        {
            case REQUEST_CODE_SAVE_CHANNELS:
            {
                onHandleSaveChannelsResult(resultCode, data);
            } break;
            default:
            { /* no-op */ } break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /***********************
     ** S A V E   C H A N E L S
     ***********************/

    private void onHandleSaveChannelsResult(final int result, final Intent data)
    {
        // Only RESULT_OK commits. A cancelled or failed save rolls back the edits and queues a
        // failure message on the activity's intent.
        if(result == RESULT_OK)
        {
            getSession().commitEditUserChannelGroups();
        }
        else
        {
            getSession().rollbackEditUserChannelGroups();
            setShortMessage(getIntent(), de.lorvanix.base.R.string.textShortMessageSaveChangesFailed);
        }
        // The edit list was dropped, so the adapters take the saved groups again.
        aAdapter.onChanged();
        ((IRefreshData)aAddAdapter).refreshData();
    }

    /**
     * Toggles the add panel. It is ignored while a slide runs or before the user list exists. A
     * non-null view marks a real click; null comes from restore, layout and refresh code.
     */
    public void onAddChannelsClicked(final View v)
    {
        if(isInTransition() || aAdapter == null)
        {
            return;
        }
        if(v != null)
        {
            aOverlayClosedByUser = false;
            // The panel is not open yet, so this click opening it counts toward the overlay
            // counter.
            aOverlayOpenByUser = !isAddChannelViewVisible();
        }
        // The next mode comes from the panel's state before the slide, so an open panel goes back
        // to reorder and a closed one to add.
        changeMode(isAddChannelViewVisible() ? MODE.MODE_DND : MODE.MODE_ADD);
        // Opening or closing the panel ends delete mode in the adapter as well.
        if(aAdapter.getMode() == EditChannelAdapter.Mode.DEL)
        {
            aAdapter.setMode(EditChannelAdapter.Mode.DND);
        }
        if(aIsTablet)
        {
            // Visibility is read before the animation moves anything, and the animators treat true
            // as "close". An open panel therefore slides shut and a closed one slides open.
            animateAddChannelViewTablet(isAddChannelViewVisible());
        }
        else
        {
            animateAddChannelView(isAddChannelViewVisible());
        }
        onRefreshBtns();
    }

    private void animateAddChannelViewTablet(final boolean visible)
    {
        // Does nothing while another slide runs or before the tablet views exist.
        if(aRoot != null && aContainerRight != null && aAdapterView != null && !isInTransition())
        {
            aAnimator = null;

            final int width = aRoot.getWidth();
            final ViewGroup.MarginLayoutParams rightLp = (ViewGroup.MarginLayoutParams)aContainerRight.getLayoutParams();
            final int halfWidth = (width / 2);
            final int wHalf = width - halfWidth;
            final int wQuarter = width / 4;
            // visible means close: the panel ends at the root width (parked). Otherwise it ends at
            // half the width (open).
            final int endPosition = visible ? width : halfWidth;
            final int startPosition = rightLp.leftMargin;
            // The duration scales to 500 ms for a full half-width travel. Example: width 1200
            // gives half 600; sliding from 1200 to 600 takes 500 ms, and from 900 to 600 takes 250
            // ms.
            final long duration = (long)(500f / wHalf * (Math.abs(startPosition - endPosition)));
            try
            {
                aAnimator = ValueAnimator.ofInt(startPosition, endPosition);
                aAnimator.setDuration(duration);
                aAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
                aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation)
                    {
                        final int animatedValue = (Integer)animation.getAnimatedValue();
                        if(aContainerRight != null && rightLp.leftMargin != animatedValue)
                        {
                            rightLp.leftMargin = animatedValue;
                            aContainerRight.setLayoutParams(rightLp);
                        }
                        // The user list's padding follows the panel, with d as the panel's
                        // distance past the open position. At d <= 0 the list fills the left half;
                        // up to a quarter width it shifts right; beyond that it stays centered.
                        // Example: width 1200 and margin 750 give d = 150, so padding is 150 on
                        // the left and 450 on the right.
                        final int p = (width / 4);
                        final int d = animatedValue - halfWidth;
                        if(d <= 0)
                        {
                            aAdapterView.setPadding(0, aAdapterView.getPaddingTop(), width / 2, aAdapterView.getPaddingBottom());
                        }
                        else if(d <= wQuarter)
                        {
                            if(aAdapterView != null)
                            {
                                aAdapterView.setPadding(d, aAdapterView.getPaddingTop(), width / 2 - d, aAdapterView.getPaddingBottom());
                            }
                        }
                        else
                        {
                            if(aAdapterView.getPaddingLeft() != p)
                            {
                                aAdapterView.setPadding(p, aAdapterView.getPaddingTop(), p, aAdapterView.getPaddingBottom());
                            }
                        }
                    }
                });
                aAnimator.start();
            }
            catch(Throwable t)
            {
                t.printStackTrace();
                aAnimator = null;
            }

            if(aAnimator == null)
            {
                // Without an animator the panel jumps straight to its end margin, the padding is
                // set at once and the buttons are refreshed.
                final int val = visible ? width : halfWidth;
                if(aContainerRight != null && rightLp.leftMargin != val)
                {
                    rightLp.leftMargin = val;
                    aContainerRight.setLayoutParams(rightLp);
                }
                final int p = visible ? (width / 4) : 0;
                if(aAdapterView != null && aAdapterView.getPaddingLeft() != p)
                {
                    aAdapterView.setPadding(p, aAdapterView.getPaddingTop(), width - p, aAdapterView.getPaddingBottom());
                }
                onRefreshBtns();
            }
        }
    }

    private void animateAddChannelView(final boolean visible)
    {
        final View view = aChannelAddListViewContainer;
        // Does nothing while another slide runs or when the container is missing.
        if(view != null && !isInTransition())
        {
            aAnimator = null;

            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            final int listDragVisible = getResources().getDimensionPixelOffset(R.dimen.addChannelListDragElementHeight);

            final int listDragMargin = getResources().getDimensionPixelOffset(R.dimen.addChannelListDragTopMargin);
            // Used only as the full travel distance when computing the duration.
            final int listDragHidden = getMainFrame().getHeight() - listDragVisible - listDragMargin;
            // Closed is the parked margin (frame height minus handle); open is half the frame
            // height.
            final int endPosition = visible ? getMainFrame().getHeight() - listDragVisible : getMainFrame().getHeight() / 2;
            final int startPosition = lp.topMargin;
            // Example: a frame of 1000, handle 80 and top margin 40 give a travel of 880. Sliding
            // from 920 to 500 covers 420, so the duration is 500 / 880 * 420 = about 238 ms.
            final long duration = (long)(500f / listDragHidden * (Math.abs(startPosition - endPosition)));
            try
            {
                aAnimator = ValueAnimator.ofInt(startPosition, endPosition);
                aAnimator.setDuration(duration);
                aAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
                aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation)
                    {
                        if(lp.topMargin != (Integer)animation.getAnimatedValue())
                        {
                            lp.topMargin = (Integer)animation.getAnimatedValue();
                            aChannelAddListViewContainer.setLayoutParams(lp);
                        }
                    }
                });
                aAnimator.start();
            }
            catch(Throwable t)
            {
                t.printStackTrace();
                aAnimator = null;
            }
            // As on tablets, a missing animator leads to an immediate jump to the end margin.
            if(aAnimator == null)
            {
                final int val = visible ? getMainFrame().getHeight() - listDragVisible : getMainFrame().getHeight() / 2;
                if(lp.topMargin != val)
                {
                    lp.topMargin = val;
                    aChannelAddListViewContainer.setLayoutParams(lp);
                }
                onRefreshBtns();
            }


        }
    }

    /**
     * False before the first slide and after one finishes.
     */
    private boolean isInTransition()
    {
        return aAnimator != null && aAnimator.isRunning();
    }

    /**
     * Toggles delete mode, ignored while a slide runs. The new mode is chosen from the adapter's
     * mode, not from aMode.
     */
    public void onToggleDeleteChannelsClicked(final View v)
    {
        if(isInTransition())
        {
            return;
        }
        changeMode(aAdapter.getMode() == EditChannelAdapter.Mode.DEL ? MODE.MODE_DND : MODE.MODE_DEL);
        // The adapter's mode is read again here and flipped, keeping it in step with the
        // changeMode call above.
        aAdapter.setMode(aAdapter.getMode() == EditChannelAdapter.Mode.DEL ? EditChannelAdapter.Mode.DND : EditChannelAdapter.Mode.DEL);
        // An open panel is passed true, which closes it, so delete mode never shares the screen
        // with the add panel.
        if(isAddChannelViewVisible())
        {
            if(aIsTablet)
                animateAddChannelViewTablet(true);
            else
                animateAddChannelView(true);
        }
        onRefreshBtns();
    }

    /**
     * Button selection mirrors aMode only; callers invoke this after each mode change.
     */
    private void onRefreshBtns()
    {
        final View add = findViewById(R.id.onAddChannels);
        if(add != null)
        {
            add.setSelected(aMode == MODE.MODE_ADD);
        }
        final View del = findViewById(R.id.onToggleDeleteChannels);
        if(del != null)
        {
            del.setSelected(aMode == MODE.MODE_DEL);
        }
    }


    /**
     * Tablet: any left margin short of the root width counts as visible, including partway through
     * a slide. Phone: any top margin above the parked position counts. Before layout both tests
     * are false.
     */
    private boolean isAddChannelViewVisible()
    {
        if(aIsTablet)
        {
            if(aContainerRight != null && aRoot != null)
            {
                return ((ViewGroup.MarginLayoutParams)aContainerRight.getLayoutParams()).leftMargin < aRoot.getWidth();
            }
        }
        else if(aChannelAddListViewContainer != null)
        {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)aChannelAddListViewContainer.getLayoutParams();
            final int listDragHidden = getMainFrame().getHeight() - getResources().getDimensionPixelOffset(R.dimen.addChannelListDragElementHeight);
            if(lp.topMargin < listDragHidden)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDragStateChanged(final View view, final boolean settled, final DragFrameLayout.DRAG_STATE state)
    {
        // Only drags of the add container matter; other views reporting here are ignored.
        if(view != null && view == aChannelAddListViewContainer)
        {
            switch(state)
            {
                case IDLE:
                case SETTLING:
                {
                    if(aMode == MODE.MODE_ADD)
                    {
                        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)aChannelAddListViewContainer.getLayoutParams();
                        final int height = getMainFrame().getHeight();
                        final int listDragVisible = getResources().getDimensionPixelOffset(R.dimen.addChannelListDragElementHeight);
                        // Example with density 2: the tolerance is 10 px. With expected 920, a
                        // margin of 915 is above 910, so the toggle runs and, since 915 still
                        // counts as visible, slides the panel fully shut.
                        final int margin = (int)(5 * getResources().getDisplayMetrics().density);
                        final int actual = lp.topMargin;
                        final int expected = height - listDragVisible;
                        // lets assume it got moved down again and we are normalizing at the end once again
                        if(actual == expected)
                        {
                            // A panel already back at its parked margin simply returns the
                            // activity to reorder mode.
                            changeMode(MODE.MODE_DND);
                            onRefreshBtns();
                        }
                        else if(lp.topMargin > expected - margin)
                        {
                            onAddChannelsClicked(null);
                        }
                    }
                } break;
                case DRAGGING:
                {
                    // Pulling the panel by hand enters add mode as soon as the drag starts and
                    // leaves delete mode.
                    if(aMode != MODE.MODE_ADD)
                    {
                        changeMode(MODE.MODE_ADD);
                        if(aAdapter.getMode() == EditChannelAdapter.Mode.DEL)
                        {
                            aAdapter.setMode(EditChannelAdapter.Mode.DND);
                        }
                        onRefreshBtns();
                    }
                } break;
            }
        }
    }
    /*
        D A T A
     */
    @Override
    public void onRefresh()
    {
        // super.onRefresh runs before the list's row count is read.
        super.onRefresh();
        if(aAdapter != null)
        {
            // The empty placeholder follows the user adapter's row count.
            showEmptyChannels(aAdapter.getCount() == 0);
            // On phones an empty list calls the add-panel toggle.
            if(!aIsTablet && aAdapter.getCount() == 0)
            {
                onAddChannelsClicked(null);
            }
        }
        // Hints are shown again for the current mode, and the overlay is left untouched.
        if(aMode == MODE.MODE_DEL || aMode == MODE.MODE_DND)
        {
            showChannelHint(true, aMode);
        }
        else if(MODE.MODE_ADD == aMode)
        {
            showChannelHint(false, MODE.MODE_ADD);
        }
        trackPageView("Sender", null);
    }

    private void showEmptyChannels(final boolean visible)
    {
        final View view = findViewById(R.id.subframe_channels_empty);
        if(view != null)
        {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onChannelFilterChanged(final CharSequence filter)
    {
        // Phones use a plain AddChannelAdapter, so the filter only applies on tablets.
        if(aAddAdapter instanceof FilteredAddChannelAdapter)
            ((FilteredAddChannelAdapter)aAddAdapter).setFilterText(filter.toString());
    }

    @Override
    public void onCurtainClicked(final View clickedChild)
    {
        super.onCurtainClicked(clickedChild);
        SoftInputUtil.hideSoftKeyboardRecursive(findViewById(R.id.activity_search));
    }

    /**
     * The parameters shadow the fields. The hint is hidden when hints are off, the list is empty,
     * or aShow is false while the hint is visible. It is positioned beside a row: row 2 in reorder
     * mode (row 1 with a single channel) and row min(count, 6) in delete mode.
     */
    private void showChannelHint(final boolean aShow, final MODE aMode)
    {
        View view = findViewById(R.id.channels_hint_container);
        if(view == null)
        {
            return;
        }
        int count = aAdapter != null ? aAdapter.getCount() : 0;
        if(!aCanShowHints || count == 0 || !(aShow || view.getVisibility() == View.GONE))
        {
            view.setVisibility(View.GONE);
            return;
        }
        if(aShow)
        {
            // A 4dp base gap, converted to pixels, added to the hint offset.
            final int defaultMargin = (int)(getResources().getDisplayMetrics().density * 4f);
            final View subView = view.findViewById(R.id.channels_hint_container_2);
            final int height = getResources().getDimensionPixelOffset(R.dimen.edit_channel_item_height);
            final int top = height - getResources().getDimensionPixelOffset(R.dimen.edit_channel_hint_arrow_size);
            final ScaleFitImageView v = view.findViewById(R.id.channels_hint_text);
            if(v != null)
            {
                final Drawable drawable;
                switch(aMode)
                {
                    case MODE_DND:
                    {
                        drawable = ContextCompat.getDrawable(this, R.drawable.text_channel_hint_drag);
                        count = count > 1 ? 2 : 1;
                    } break;
                    case MODE_DEL:
                    {
                        drawable = ContextCompat.getDrawable(this, R.drawable.text_channel_hint_delete);
                        count = count >= 6 ? 6 : count;
                    } break;
                    default:
                    {
                        // Add mode or any other mode gets no drawable and no repositioning, so the
                        // hint's visibility is left as it was.
                        count = -1;
                        drawable = null;
                    }
                }
                if(subView != null && count > 0)
                {
                    // One extra dp per row above the target is added to the 4dp gap.
                    int cc = (int)((count - 1) * getResources().getDisplayMetrics().density);
                    cc = cc + defaultMargin;
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)subView.getLayoutParams();
                    // Example: item height 100, arrow 20 (so top = 80), count 2, density 2. The
                    // gap is 2 + 8 = 10, so the top margin is 100 + 40 + 10 = 150.
                    lp.topMargin = (height * (count - 1)) + (top / 2) + cc;
                    subView.setLayoutParams(lp);
                }
                if(drawable != null)
                {
                    v.setImageDrawable(drawable);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * A missing overlay view is ignored.
     */
    private void showChannelHintOverlay(final boolean aShow)
    {
        final View view = findViewById(R.id.channel_hint_overlay);
        if(view != null)
        {
            view.setVisibility(aShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Public, and cleared from every drag handler's end branch so that the next long click can
     * start a new drag.
     */
    public void setIsDraggingChannel(final boolean aIsDragging)
    {
        this.aIsDragging = aIsDragging;
    }

    public boolean getIsDraggingChannel()
    {
        return aIsDragging;
    }
}
