/*
 * Base activity for the program-guide screens. It sets up the shared main layout, the left
 * navigation drawer and, on tablets, a right-hand detail drawer, and it swaps content layouts in
 * and out of the main frame through a cache of views keyed by layout resource id. The navigation
 * state lives as extras on the activity's own Intent: selected time and time hint, channel group,
 * channel, genre, search terms and the open detail id. Handlers change those extras and then
 * either call doRefresh on the same activity or copy the extras into a new Intent through
 * createIntent. onRefresh reads the extras back to update the date and time labels, the time
 * buttons and the detail drawer, and it writes defaults for any that are missing. The lifecycle
 * callbacks park and restore the content views, follow the system auto-rotate setting, register
 * the subscription popup's result listener and switch the sticky footer ad on and off, and the
 * Intent extras are saved and restored when the activity is recreated.
 */
package de.evlator.hoerzu.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import de.lorvanix.base.app.AbstractFunkeActivity;
import de.lorvanix.hoerzu.R;
import de.evlator.ads.AdsFactory;
import de.evlator.ads.IAdsFactorySettingChangedListener;
import de.evlator.app.ContextProvider;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DrawerView;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.gong.ui.MenuView;
import de.evlator.gong.ui.WebView;
import de.evlator.hoerzu.model.AppConfig;
import de.evlator.hoerzu.model.session.Session;
import de.evlator.hoerzu.ui.DateTimePickerNG;
import de.evlator.hoerzu.ui.GenrePicker;
import de.evlator.hoerzu.ui.PopupSubscriptionNG;
import de.evlator.hoerzu.ui.ProgramDetailView;
import de.evlator.hoerzu.ui.StickyAdFooterContainer;
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.text.style.FakeBoldSpan;
import de.evlator.ui.EditText;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.ITextFilteredAdapter;
import de.evlator.ui.util.ITextView;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewParkingUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Ausgangsbasis für all unsere Activities.
 */
public abstract class AbstractHoerzuActivity extends AbstractFunkeActivity implements IAdsFactorySettingChangedListener {

    /**
     * Returns null until setupStickyBanner has found the footer root view in the inflated layout,
     * so callers must null-check the result.
     */
    public StickyAdFooterContainer getStickyFooterAdContainer() {
        return stickyFooterAdContainer;
    }

    /**
     * Keys for extras on the activity Intent, which carries the navigation state between refreshes
     * and activities. createIntent copies only the time, time hint, channel group and search keys
     * (plus the current view when asked); the other keys stay with the activity that set them.
     */
    static final String EXTRA_TIME_HINT = "timeHint";
    static final String EXTRA_CHANNELGROUP = "channelgroup";
    static final String EXTRA_GENRE = "genre";
    static final String EXTRA_CHANNEL = "channel";
    /**
     * Requested time in Unix seconds. It is set by the time handlers and pickers; onRefresh falls
     * back to it when EXTRA_TIME_IN_SECONDS_USED is absent.
     */
    static final String EXTRA_TIME_IN_SECONDS = "time";
    /**
     * The time onRefresh actually displays, in seconds. Handlers remove it whenever they change
     * the selection, so that the next onRefresh recomputes it from EXTRA_TIME_IN_SECONDS or from
     * the current minute.
     */
    static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";
    static final String EXTRA_TIME_CHANGED_ON_DRAG = "timeChangedOnDrag";
    /**
     * Start of the user-picked day in seconds, as returned by CalendarUtil.getStartOfDay.
     * onRefresh and updateScrollForNaviTime compare it with the shown day to decide whether the
     * other-time button stays selected.
     */
    static final String EXTRA_TIME_USER_SELECT_IN_SECONDS = "timeUserSelected";
    /**
     * Stored as the enum ordinal; getCurrentKlackView rejects out-of-range values.
     */
    static final String EXTRA_KLACKVIEW = "klackview";
    static final String EXTRA_FORCE_RELOAD = "forceReload";
    static final String EXTRA_SEARCH_TITLE = "searchTitle";
    static final String EXTRA_SEARCH_ACTOR = "searchActor";
    static final String EXTRA_SEARCH_ALL = "searchAll";
    static final String EXTRA_SEARCH_DESCRIPTION = "searchDescription";
    static final String EXTRA_SEARCH_USER = "searchUser";
    static final String EXTRA_SEARCH_CHANNELGROUP = "searchChannelGroup";
    /**
     * Long id of the broadcast shown in the tablet detail drawer, with -1 meaning none. The
     * drawer-close listener removes it, and reopenDetailIfNecessary reads it on refresh.
     */
    static final String EXTRA_TABLET_DETAIL_ID = "tabletDetailId";
    /**
     * Key in the PREF_DETAILS preferences under which addBroadcastToRememberStatusChanged stores a
     * JSON array of broadcast ids.
     */
    static final String PROP_REMEMBER_STATUS_CHANGED = "prop_remember_status_changed";
    private static final int REQUEST_CODE_FIRST = 0;
    static final int REQUEST_CODE_REMEMBER = 1;
    static final int REQUEST_CODE_SUBSCRIBE = 2;
    static final int REQUEST_CODE_LAST = 2;
    static final String PREF_DETAILS = "pref_details";

    private View aDrawerNavigation;
    private View aDrawerMenu;
    private DrawerLayout aDrawerLayout;
    private View aDrawerRight;
    private ViewGroup aDrawerRightContainer;
    private ViewTreeObserver.OnGlobalLayoutListener aDrawerRightProgramDetailViewOnGlobalLayoutListener;
    /**
     * Updated in onCreate and onConfigurationChanged; handleRotationLock reads it to keep the
     * current orientation family when rotation is locked.
     */
    private int aCurrentOrientation;
    /**
     * Non-null only between registration in onStart and unregistration in onStop, which keeps
     * onStart from registering a second observer.
     */
    private MyContentObserver aContentObserver;
    /**
     * Views parked in onStop when the activity is not finishing. onStart restores them and clears
     * the field, so each parking is restored at most once.
     */
    private ViewParkingUtils.ViewParkData aParkData;

    protected boolean aHasOldPassword;

    /**
     * True when the system auto-rotate setting reads 0. It is re-read on every onResume and on
     * each change reported by MyContentObserver.
     */
    protected boolean aRotationLocked = false;


    /**
     * Cache from a content layout resource id to the views inflated for it. setupLayout re-adds
     * the same view instances instead of inflating the layout again, and isInCache and getOnScreen
     * query it. onDestroy clears it.
     */
    private SparseArray<View[]> mResources = new SparseArray<View[]>();

    /**
     * Minimum length of a quick-search term after stars and spaces are stripped from the count;
     * see onQuickSearchSubmit.
     */
    final static int MIN_SEARCH_TEXT_LENGTH = 2;

    static final String STRING_FORMAT_TIME = "kk:mm";

    /**
     * Day.month pattern that formatDay appends after the weekday abbreviation for days outside the
     * yesterday to day-after-tomorrow range.
     */
    static final String STRING_FORMAT_DATE3 = "d.M.";


    /**
     * Activity-Klasse je {@link KlackViewEnum}, indiziert über den Ordinalwert.
     */
    private static final Class<?>[] mActivityClasses;


    static {
        // The array is sized to the full enum, and constants without an entry stay null;
        // onShowKlackView checks for null and does nothing for those. Entries are indexed by
        // ordinal, so the enum order must match what is stored here.
        final int length = KlackViewEnum.values().length;
        mActivityClasses = new Class[length];
        mActivityClasses[KlackViewEnum.klack.ordinal()] = ProgramActivity.class;
        mActivityClasses[KlackViewEnum.sender.ordinal()] = EditChannelsActivity.class;
        mActivityClasses[KlackViewEnum.highlights.ordinal()] = HighlightsActivity.class;
        mActivityClasses[KlackViewEnum.impressum.ordinal()] = InfoActivity.class;
        mActivityClasses[KlackViewEnum.tvplaner.ordinal()] = TVPlanerActivity.class;
        mActivityClasses[KlackViewEnum.search.ordinal()] = SearchResultActivity.class;
        mActivityClasses[KlackViewEnum.subscription.ordinal()] = SubscriptionActivity.class;
        mActivityClasses[KlackViewEnum.privacy.ordinal()] = PrivacyActivity.class;
        mActivityClasses[KlackViewEnum.impressum.ordinal()] = ImprintActivity.class;
    }

    /**
     * A single FakeBoldSpan, created lazily by the first bold formatDay call and reused by later
     * calls.
     */
    private Object aDateSpanDay;
    private Object aDateSpanTime;
    /**
     * Shared by the genre picker and the date-time picker. Their cancel listeners set it before
     * the dismiss listener runs, and dismiss fires after a cancel too, so the dismiss handlers
     * apply a selection only when this flag is still false.
     */
    private boolean mDialogCancelled;
    protected StickyAdFooterContainer stickyFooterAdContainer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured before any orientation is requested so that handleRotationLock has a starting
        // value on the first onResume.
        aCurrentOrientation = getResources().getConfiguration().orientation;

        // On tablets with auto-rotate on, the activity follows the sensor in any direction. With
        // auto-rotate off, the orientation is not changed here, and handleRotationLock pins it in
        // onResume.
        if (AbstractApplication.isTabletApp(this)) {
            if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
            // Phones are held to sensor portrait, except for ProgramDetailActivity on API level
            // 26, which keeps the orientation from its manifest.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && this instanceof ProgramDetailActivity) {
                // do nothing
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        // Installs the phone callback on the shared web view client singleton; each activity that
        // is created sets it again.
        GenericWebViewClient.getInstance().setPITCallback(PhonePITCallback.getInstance());

        // setup contentView
        setContentView(R.layout.main);

        // setup layout for title and navigation
        setupLayout();
    }

    /**
     * Toggles the navigation drawer; a page view is tracked only when the drawer opens. It is
     * attached only when the menu button, the drawer layout and the navigation drawer all exist.
     */
    private final View.OnClickListener aOpenCloseButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                aDrawerLayout.closeDrawer(aDrawerNavigation);
            } else {
                Application.trackPageView(v.getContext(), "/Menü", null, 1);
                aDrawerLayout.openDrawer(aDrawerNavigation);
            }
        }
    };

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // get views
        aDrawerLayout = findViewById(R.id.nav_left);
        // Views are looked up here, after onCreate has called setContentView and the subclass
        // setupLayout, so the tree is complete. Any of them may be missing in a given layout, and
        // the code below null-checks each one.
        aDrawerMenu = findViewById(R.id.navigationbar_left);
        if (null != aDrawerLayout) {
            aDrawerNavigation = aDrawerLayout.findViewById(R.id.right_drawer);
            // Scrim colour in ARGB: black with alpha 0xb3, about 70 % opaque.
            aDrawerLayout.setScrimColor(0xb3000000);
        }
        aDrawerRight = findViewById(R.id.drawer_right);
        if (null != aDrawerRight) {
            aDrawerRightContainer = aDrawerRight.findViewById(de.lorvanix.base.R.id.container);
            // A one-shot listener: it removes itself at the first layout pass, so the drawer width
            // is computed once per activity creation.
            aDrawerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    aDrawerRight.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The default width is 400 dp converted to pixels; for example, a density of
                    // 2.0 gives 800 px.
                    int width = (int) (400 * getResources().getDisplayMetrics().density);

                    // In portrait the drawer takes half the real screen width. getRealSize
                    // includes the system bars; if the WindowManager or the display is
                    // unavailable, the DisplayMetrics size is used. For example, a real width of
                    // 1440 px gives 720 px.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        Point dmSize = new Point(dm.widthPixels, dm.heightPixels);
                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        if (null != wm) {
                            Display display = wm.getDefaultDisplay();
                            if (null != display) {
                                display.getRealSize(dmSize);
                            }
                        }
                        width = dmSize.x / 2;
                    }
                    // The width is written only when layout params exist; getTabletDetailWidth
                    // reads it back.
                    ViewGroup.LayoutParams params = aDrawerRight.getLayoutParams();
                    if (null != params) {
                        params.width = width;
                        aDrawerRight.setLayoutParams(params);
                    }
                }
            });
        }
        final View openCloseButton = findViewById(de.lorvanix.base.R.id.button_menu);
        if (null != openCloseButton && null != aDrawerLayout && null != aDrawerNavigation) {
            openCloseButton.setOnClickListener(aOpenCloseButtonClickListener);
        }


        if (null != aDrawerLayout) {
            final View closeButton = findViewById(R.id.close);

            // schliessen/öffnen des Menüs ist auf dem Smartphone unerwünscht!
            if (!AbstractApplication.isTabletApp(this)) {
                // On phones the navigation drawer is locked closed, so swiping cannot open it, and
                // the menu button is the only way in.
                aDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Opening a drawer closes other drawer views and hides the soft keyboard of
                    // the root view.
                    closeDrawerViews();
                    SoftInputUtil.hideSoftKeyboard(findViewById(R.id.root));
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Slide events that arrive while the navigation drawer is not fully open also
                    // close the other drawer views.
                    if (!aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                        closeDrawerViews();
                    }

                    // The close button appears once the drawer is more than half open, and only
                    // while the left menu is visible. In detail mode the menu is hidden and the
                    // button is left as it is.
                    if (null != closeButton) {
                        if (aDrawerMenu.getVisibility() == View.VISIBLE) {
                            if (slideOffset > 0.5) {
                                closeButton.setVisibility(View.VISIBLE);
                            } else {
                                closeButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // Only closing the navigation drawer resets the drawer state; other drawers
                    // that close do nothing here.
                    if (drawerView == aDrawerNavigation) {
                        // Show left navigation menu.
                        aDrawerMenu.setVisibility(View.VISIBLE);

                        // Hide detail view - close it.
                        if (aDrawerRight != null) {
                            aDrawerRight.setVisibility(View.INVISIBLE);
                        }

                        // Scrolls back to the top so that the next opening starts at the first
                        // item.
                        View scrollView = ViewUtil.findViewByClass(drawerView, ScrollView.class);
                        if (scrollView != null) {
                            scrollView.scrollTo(0, 0);
                        }

                        // Clear the quick-search input field.
                        View quickSearchText = drawerView.findViewById(R.id.quicksearch);
                        // The quick-search text is cleared and its keyboard hidden; for the app
                        // EditText, the hint is restored and the cursor hidden, which undoes what
                        // the focus listener below does.
                        if (quickSearchText instanceof TextView) {
                            ((TextView) quickSearchText).setText("");
                            SoftInputUtil.hideSoftKeyboard(quickSearchText);
                        }

                        if (quickSearchText instanceof EditText) {
                            // Show the hint in the quick search view.
                            EditText quickSearchViewEdit = (EditText) quickSearchText;
                            quickSearchViewEdit.setHint(R.string.hint_quick_search);
                            // Hide the cursor in the quick search view.
                            quickSearchViewEdit.setCursorVisible(false);
                        }

                        // Forget the active detail ID.
                        Intent intent = getIntent();
                        // Removing the id stops reopenDetailIfNecessary from reopening the detail
                        // on the next refresh.
                        intent.removeExtra(EXTRA_TABLET_DETAIL_ID);
                    }
                }
            };
            // setDrawerListener replaces any listener set before rather than adding one.
            aDrawerLayout.setDrawerListener(drawerListener);
        }

        final View quickSearchView = findViewById(R.id.quicksearch);
        if (quickSearchView != null) {
            // When the field gains focus, the cursor is shown and the hint removed. The
            // drawer-close listener and onQuickSearchSubmit restore the hint and hide the cursor
            // again.
            quickSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (v instanceof EditText && hasFocus) {
                        EditText quickSearchViewInput = (EditText) v;
                        // Show the cursor in the quick search input field when it gets focus.
                        quickSearchViewInput.setCursorVisible(true);
                        // Hide the hint from the quick search input field.
                        quickSearchViewInput.setHint(null);
                    }
                }
            });
        }

        // clicklistener für primäre Navigation installieren
        final View aDrawerNav = aDrawerNavigation;
        if (null != aDrawerNav) {
            // Every TextView inside the navigation drawer that carries a KlackViewEnum tag gets a
            // click listener that routes to onNavigationItemClick; untagged text views are left
            // alone.
            final Collection<TextView> items = ViewUtil.findViewsByClass(aDrawerNav, TextView.class);
            if (null != items && items.size() > 0) {
                for (final TextView item : items) {
                    final Object klackViewTag = item.getTag(de.lorvanix.base.R.id.klackViewTag);
                    if (klackViewTag instanceof KlackViewEnum) {
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                onNavigationItemClick(v);
                            }
                        });
                    }
                }
            }
        }

        // Runs last, once the footer container is part of the inflated layout.
        setupStickyBanner();
    }

    /**
     * Returns -1 when there is no right drawer or it has no layout params. Otherwise it returns
     * the width from the layout, replaced after the first layout pass by the value computed in
     * onPostCreate.
     */
    public int getTabletDetailWidth() {
        if (null != aDrawerRight) {
            final ViewGroup.LayoutParams params = aDrawerRight.getLayoutParams();
            if (null != params) {
                return params.width;
            }
        }
        return -1;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the sticky footer is turned off outright. In portrait,
        // adjustStickyBottomBanner applies the usual rules again.
        aCurrentOrientation = newConfig.orientation;

        if (stickyFooterAdContainer != null) {
            if (aCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                stickyFooterAdContainer.disableLayout();
            } else {
                adjustStickyBottomBanner();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rotation setting is read again on each resume because it may have changed while the
        // activity was paused.
        handleRotationLock();

        if (stickyFooterAdContainer != null) {
            // Ad refreshing is allowed only between onResume and onPause; onPause withdraws the
            // permission.
            stickyFooterAdContainer.setRefreshAllowed(true);
        }
        adjustStickyBottomBanner();
        refreshAd();

        // On tablets, an open detail view is rebuilt on every resume.
        rebuildDetailView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (stickyFooterAdContainer != null) {
            stickyFooterAdContainer.setRefreshAllowed(false);
        }
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        final Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_KLACKVIEW)) {
            final int ordinal = intent.getIntExtra(EXTRA_KLACKVIEW, -1);
            if (ordinal >= 0 && ordinal < KlackViewEnum.values().length) {
                return KlackViewEnum.values()[ordinal];
            }
        }
        return null;
    }

    /**
     * Ein Navigationspunkt wurde gedrückt: zur hinterlegten {@link KlackViewEnum} umschalten.
     */
    public void onNavigationItemClick(final View item) {
        // Only items tagged with a KlackViewEnum switch views, but the drawable state is refreshed
        // for any item passed in.
        final Object klackViewEnum = item.getTag(de.lorvanix.base.R.id.klackViewTag);
        if (klackViewEnum instanceof KlackViewEnum) {
            onShowKlackView((KlackViewEnum) klackViewEnum);
        }
        // set correct selectable state
        item.refreshDrawableState();
    }


    /**
     * A View-argument overload so that layouts can bind the back button through an onClick
     * attribute.
     */
    public void onBackPressed(final View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer and stops there. Otherwise a subclass may
        // consume it through onInterceptBackPressed, and only then does the default behaviour run.
        if (null != aDrawerLayout && null != aDrawerNavigation && aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
            aDrawerLayout.closeDrawer(aDrawerNavigation);
            return;
        }
        if (onInterceptBackPressed()) return;
        super.onBackPressed();
    }

    /**
     * An empty hook called from onCreate right after setContentView; subclasses build their layout
     * in it, usually through the setupLayout overloads with arguments.
     */
    protected void setupLayout() {
    }


    protected void doLoadLock() {
    }

    /**
     * Setzt die angezeigten Angaben: Datum/Uhrzeit, Senderauswahl und Zeitnavigation.
     */
    @Override
    public void onRefresh() {
        // The Intent is both read and written here: missing times are filled in, and stale
        // user-day extras are removed.
        final Intent intent = getIntent();
        final TextView selectedChannelGroup = ViewUtil.findViewByClass(findViewById(R.id.textChannelGroupSelected), TextView.class);
        if (null != selectedChannelGroup) {
            final ChannelGroup channelGroup = getCurrentChannelGroup();
            if (null != channelGroup) {
                // A missing channel group or a group without a clean name leaves the label empty.
                selectedChannelGroup.setText(Helper.selectNotNull(channelGroup.getNameClean(), ""));
            } else {
                selectedChannelGroup.setText("");
            }
        }
        final TextView selectedDateTime = ViewUtil.findViewByClass(findViewById(R.id.textDateTimeSelected), TextView.class);

        if (null != selectedDateTime) {
            // Fallback order: the displayed time, then the requested time, then the current time.
            // The same chain is repeated below for the navigation bar.
            int ts = intent.getIntExtra(EXTRA_TIME_IN_SECONDS_USED, -1);
            if (ts == -1) {
                // JETZT
                ts = intent.getIntExtra(EXTRA_TIME_IN_SECONDS, -1);
            }

            if (ts == -1) {
                // JETZT
                ts = (int) (System.currentTimeMillis() / 1000);
                // auf Minuten abrunden
                ts -= (ts % 60);
                // Written back together with the Now hint so that the block below and later
                // refreshes reuse the same minute instead of recomputing it.
                intent.putExtra(EXTRA_TIME_IN_SECONDS_USED, ts);
                intent.putExtra(EXTRA_TIME_HINT, Time.Now.ordinal());
            }

            final int timeHint = intent.getIntExtra(EXTRA_TIME_HINT, -1);
            // No hint yields null, which is passed on to CalendarUtil.formatDayTimeSelection.
            final Time time = timeHint != -1 ? Time.values()[timeHint] : null;

            final String formatDayTimeSelection = CalendarUtil.formatDayTimeSelection(this, ts, time);
            selectedDateTime.setText(formatDayTimeSelection);
        }

        final View navigationView = getNavigationTop();
        if (null != navigationView) {

            int ts = intent.getIntExtra(EXTRA_TIME_IN_SECONDS_USED, -1);
            if (ts == -1) {
                // JETZT
                ts = intent.getIntExtra(EXTRA_TIME_IN_SECONDS, -1);
            }

            if (ts == -1) {
                // JETZT
                ts = (int) (System.currentTimeMillis() / 1000);
                // auf Minuten abrunden
                ts -= (ts % 60);
                intent.putExtra(EXTRA_TIME_IN_SECONDS_USED, ts);
                intent.putExtra(EXTRA_TIME_HINT, Time.Now.ordinal());
            }

            final int timeHint = intent.getIntExtra(EXTRA_TIME_HINT, -1);
            // Unlike the label code above, a missing hint counts as Now here, so the Now button
            // gets selected.
            Time time = Time.Now;
            if (timeHint != -1) {
                time = Time.values()[timeHint];
            }

            if (null != time) {
                View now = null;
                View primeTime = null;
                View nightTime = null;
                View otherDate = null;
                // Becomes true only when the current time has a dedicated button (Now, PrimeTime
                // or NightTime) and that button exists in this navigation bar.
                boolean couldFindAnyRelevantNode = false;

                now = navigationView.findViewWithTag(Time.Now.name());
                if (null != now) {
                    now.setSelected(time == Time.Now);

                    if (time == Time.Now) {
                        couldFindAnyRelevantNode = true;
                    }
                }

                primeTime = navigationView.findViewWithTag(Time.PrimeTime.name());
                if (null != primeTime) {
                    primeTime.setSelected(time == Time.PrimeTime);

                    if (time == Time.PrimeTime) {
                        couldFindAnyRelevantNode = true;
                    }
                }

                nightTime = navigationView.findViewWithTag(Time.NightTime.name());
                if (null != nightTime) {
                    nightTime.setSelected(time == Time.NightTime);

                    if (time == Time.NightTime) {
                        couldFindAnyRelevantNode = true;
                    }
                }

                // When a dedicated button is active, the stored user day no longer applies and is
                // dropped.
                if (couldFindAnyRelevantNode) {
                    // reset user time, if time was selected which has its own button (e.g. Now, PrimeTime)
                    if (intent.hasExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS)) {
                        intent.removeExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS);
                    }
                }
                
                otherDate = navigationView.findViewWithTag(Time.OtherDateTime.name());
                if (null != otherDate) {
                    final ITextView aLabelOtherDate = ViewUtil.findViewByClass(otherDate, ITextView.class);

                    // Start of the shown day, compared with the stored user day below.
                    int day = CalendarUtil.getStartOfDay(ts);

                    int userDay = intent.getIntExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS, -1);

                    // A User hint means the time came from a picker, so the other-time button
                    // shows that day and stays selected.
                    if (time == Time.User) {
                        if (aLabelOtherDate != null) {
                            aLabelOtherDate.setText(CalendarUtil.formatDaySelectionNoDayAfterTomorrow(this, ts, time));
                        }
                        otherDate.setSelected(true);
                    } else
                        // zurücksetzen, nutzer hat irgendeine Zeit ausgewählt oder wollte nur jetzt/prime time
                        if (day != userDay && (userDay == -1 || ts > day)) {
                            // reset user time
                            if (intent.hasExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS)) {
                                // This path runs when the shown day differs from the stored user
                                // day, or when no user day is stored, as long as ts is not exactly
                                // midnight (day is the start of ts's day, so ts > day fails only
                                // at midnight). Example: user day D and ts = D + 3600 gives day ==
                                // userDay, so the other branch keeps the selection.
                                intent.removeExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS);
                            }

                            // reset label
                            if (aLabelOtherDate != null) {
                                aLabelOtherDate.setText("ANDERE ZEIT");
                            }

                            otherDate.setSelected(false);
                        } else {
                            // 'other date' should be selected only if none of the primary date is selected
                            otherDate.setSelected(!couldFindAnyRelevantNode);

                            // if 'other date' is not selected, reset its label
                            if (couldFindAnyRelevantNode && aLabelOtherDate != null) {
                                // If a dedicated button is active, the other-time button is
                                // deselected and its label reset; otherwise it stays selected for
                                // the user day.
                                aLabelOtherDate.setText("ANDERE ZEIT");
                            }
                        }
                }
            }
        }

        // The subscription menu entry is shown only when subscriptions are supported and the
        // Google Play payment flag resource is true.
        View subscription = findViewById(R.id.nav_btn_subscription);
        if (subscription != null) {
            // Only show menu entry if subscriptions and Google Play payment are supported.
            if (hasSubscriptionSupport() && getResources().getBoolean(de.lorvanix.base.R.bool.hasGooglePlayPayment)) {
                subscription.setVisibility(View.VISIBLE);
            } else {
                subscription.setVisibility(View.GONE);
            }
        }

        // Runs before the base refresh so that a detail remembered in the Intent is back on
        // screen.
        reopenDetailIfNecessary();

        rearrange(getResources().getConfiguration());

        adjustStickyBottomBanner();

        super.onRefresh();

        // Another part of the app can queue a view to open by storing its ordinal under
        // toOpenView. Only the subscription view is acted upon, and not while already in
        // SubscriptionActivity. Both keys are removed whether or not the view was opened, so the
        // request is handled once.
        final SharedPreferences prefs = getSharedPreferences("extra_preferences", MODE_PRIVATE);
        final int toOpenViewIndex = prefs.getInt("toOpenView", -1);
        if (-1 != toOpenViewIndex) {
            final KlackViewEnum toOpenView = KlackViewEnum.values()[toOpenViewIndex];
            final Class openViewActivityClass = KlackViewEnum.subscription == toOpenView ? SubscriptionActivity.class : null;
            if (null != openViewActivityClass && this.getClass() != openViewActivityClass) {
                final String layerData = prefs.getString("extra_layer_data", null);
                final String tagView = getString(de.lorvanix.base.R.string.tracking_tag_view_subscription);
                // Campaign data is tracked only when both the stored layer data and the tracking
                // tag resource are non-empty.
                if (!TextUtils.isEmpty(layerData) && !TextUtils.isEmpty(tagView)) {
                    trackCampaignData(layerData, tagView);
                }
                onShowKlackView(toOpenView);
            }
            prefs.edit()
                    .remove("extra_layer_data")
                    .remove("toOpenView")
                    .apply();
        }
    }

    /**
     * Works only on tablet layouts, where the right drawer container exists. If a detail id is
     * remembered and the navigation drawer is open with a detail view present, the view is updated
     * in place; otherwise onShowDetails inflates the view and opens the drawer. The left menu is
     * hidden in both cases.
     */
    protected void reopenDetailIfNecessary() {
        if (aDrawerNavigation != null && aDrawerLayout != null && null != aDrawerRightContainer) {
            Intent intent = getIntent();
            if (intent.getLongExtra(EXTRA_TABLET_DETAIL_ID, -1L) != -1L) {
                if (aDrawerMenu != null) {
                    aDrawerMenu.setVisibility(View.GONE);
                }
                ProgramDetailView view = (ProgramDetailView) aDrawerRightContainer.getChildAt(0);
                if (aDrawerLayout.isDrawerOpen(aDrawerNavigation) && view != null) {
                    view.update(intent.getLongExtra(EXTRA_TABLET_DETAIL_ID, -1L));
                } else {
                    onShowDetails(intent.getLongExtra(EXTRA_TABLET_DETAIL_ID, -1L), 0, null);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the cached content views so they do not outlive the activity.
        mResources.clear();

        if (aParkData != null) {
            aParkData = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSessionStop() {
        // The WebView cache is cleared before the base class ends the session.
        WebView.clearCache(this);

        super.onSessionStop();
    }

    /**
     * Wechselt zur angefragten Ansicht.
     */
    @Override
    public void onShowKlackView(final KlackViewEnum klackView) {
        // The text-scale and genre entries open overlays on the current activity instead of
        // switching activity.
        if (klackView == KlackViewEnum.textscale) {
            onShowGlobalTextScale();
            return;
        }

        if (klackView == KlackViewEnum.genres) {
            onShowGenres(null);
            return;
        }

        // On tablets the subscription view opens as a popup; on phones it goes through the
        // activity mapping below.
        if (AbstractApplication.isTabletApp(this) && klackView == KlackViewEnum.subscription) {
            // --------------------------------------------------------------------
            // TABLET
            // --------------------------------------------------------------------
            showSubscriptionPopup();
        } else if (klackView == KlackViewEnum.contact) {
            // The contact entry opens a mail composer through onMailToClicked with a fixed
            // address; there is no subject, so the subject and app info get added.
            onMailToClicked(null, "mailto:app@tvguide.example");
            hideFloating();
        } else {
            final Class klackViewClass = mActivityClasses[klackView.ordinal()];
            if (null != klackViewClass) {
                // wir sind bereits in der (Activity)-Instanz der Klasse: Dann einfach Menü schliessen
                if (this.getClass() == klackViewClass) {
                    // Already in the target activity: only the drawers close, so no second
                    // instance of the same screen is started.
                    if (null != aDrawerLayout) {
                        aDrawerLayout.closeDrawers();
                    }
                } else
                // Wenn die Klasse von Activity erbt, dann starten wir die Intent mit eben dieser Klassen-Charakteristik
                    if (Activity.class.isAssignableFrom(klackViewClass)) {
                        hideFloating();
                        // Passing false leaves out the current view, but the time, channel group
                        // and search extras are still carried over to the new activity.
                        startActivity(createIntent(this, klackViewClass.asSubclass(Activity.class), false));
                    }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole extras bundle is saved because the navigation state lives there, and a
        // recreated activity would otherwise start from the launch Intent.
        outState.putParcelable("_intent_extras", getIntent().getExtras());
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The current extras are cleared first, so keys missing from the saved bundle do not
        // survive; then the saved bundle is put back.
        if (savedInstanceState.containsKey("_intent_extras")) {
            // first, remove everything we had
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    intent.removeExtra(key);
                }
            }
            // second, try to restore its content
            extras = savedInstanceState.getParcelable("_intent_extras");
            if (extras != null) {
                getIntent().putExtras(extras);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The purchase listener is registered for the visible lifetime only; onStop removes it.
        PaymentVault.INSTANCE.addPurchaseActionListener(this);

        // Restores the views parked by onStop and forgets the parking data.
        if (null != aParkData) {
            aParkData.restore();
            aParkData = null;
        }

        // The observer is registered once, with a handler on the main looper, on the system
        // auto-rotate setting. Registration failures are only printed, and the field may then hold
        // an observer that was never registered.
        if (null == aContentObserver) {
            try {
                final Handler handler = new Handler(getMainLooper());
                // follow changes of the rotation lock setting
                getApplicationContext().getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, aContentObserver = new MyContentObserver(handler));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The result listener is not set once state is saved; onStop removes it under the same
        // check.
        if (!fragmentManager.isStateSaved()) {
            fragmentManager.setFragmentResultListener(PopupSubscriptionNG.REQUEST_KEY, this, fragmentResultListenerSubscriptionPopup);
        }
    }

    @Override
    protected void onStop() {
        PaymentVault.INSTANCE.removePurchaseActionListener(this);

        // when not finishing, stop loading and park the views so they can be restored in onStart.
        if (!isFinishing()) {
            // When the activity is only stopping, WebView loading is halted and the main frame's
            // views are parked so that onStart can restore them.
            WebView.stopLoading(getMainFrame(), true);
            aParkData = ViewParkingUtils.parkView(getMainFrame());
        } else {
            // when finishing, load an empty page into all WebView instances.
            for (WebView webView : WebView.getWebViews(getMainFrame())) {
                // When finishing, each WebView in the main frame loads a blank page.
                WebView.loadUrl(webView, "about:blank", false);
            }
        }

        if (null != aContentObserver) {
            try {
                getApplicationContext().getContentResolver().unregisterContentObserver(aContentObserver);
                aContentObserver = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            fragmentManager.clearFragmentResultListener(PopupSubscriptionNG.REQUEST_KEY);
        }

        super.onStop();
    }


    /**
     * Shortcut for the seven-argument setupLayout with animation off.
     */
    protected void setupLayout(int topRearState, int topRearLayoutRes, int bottomMenuFrameRes, int bottomRearState,
                               int bottomRearLayoutRes, int contentFrameLayoutRes) {
        setupLayout(topRearState, topRearLayoutRes, bottomMenuFrameRes, bottomRearState, bottomRearLayoutRes, contentFrameLayoutRes, false);
    }

    protected final View getNavigationTop() {
        return (ViewGroup) findViewById(R.id.nav_top);
    }

    /**
     * -1 removes and hides the top navigation, and 0 leaves it unchanged. Any other value shows it
     * and inflates that layout, tagging the first child with the resource id. Calling twice with
     * the same id inflates only once, because the single child's tag matches and the method
     * returns early.
     */
    protected final void setNavigationTop(final int navTopRes) {
        final ViewGroup topRearView = findViewById(R.id.nav_top);
        if (null != topRearView) {
            if (navTopRes == -1) {
                topRearView.removeAllViews();
                topRearView.setVisibility(View.GONE);
            } else if (navTopRes != 0) {
                topRearView.setVisibility(View.VISIBLE);
                // dasselbe Layout ist bereits gesetzt
                if (topRearView.getChildCount() == 1) {
                    if (((Integer) topRearView.getChildAt(0).getTag()) == navTopRes) {
                        return;
                    }
                    // anderes Layout, schmeiss weg
                    topRearView.removeAllViews();
                }
                View.inflate(this, navTopRes, topRearView);
                topRearView.getChildAt(0).setTag(navTopRes);
            }
        }
    }

    /**
     * @param topRearState          -1 blendet den oberen Bereich aus, 0 lässt ihn unverändert, sonst wird er eingeblendet
     * @param topRearLayoutRes      Layout der oberen Navigation
     * @param contentFrameLayoutRes Layout des Inhalts, -1 leert ihn, 0 lässt ihn unverändert
     */
    protected void setupLayout(int topRearState, int topRearLayoutRes, int bottomMenuFrameRes, int bottomRearState,
                               int bottomRearLayoutRes, int contentFrameLayoutRes, boolean animated) {
        // ------------------------------------------------------------
        // TOP
        // ------------------------------------------------------------
        if (topRearState == -1) {
            Log.d(this, "TOP -> GONE");
            findViewById(R.id.navigation_top_default).setVisibility(View.GONE);

        } else if (topRearState != 0) {
            Log.d(this, "TOP -> VISIBLE");
            findViewById(R.id.navigation_top_default).setVisibility(View.VISIBLE);
        }
        // Top layout handling follows setNavigationTop's rules: -1 clears, 0 keeps, and any other
        // id replaces.
        setNavigationTop(topRearLayoutRes);


        // Ansichtswechsel der untergeordneten Ebene
        final ViewGroup content = getMainFrame();
        // The content frame changes only for a non-zero resource and an existing main frame.
        if (contentFrameLayoutRes != 0 && null != content) {
            // Snapshot of the frame's children taken before anything is added, so the old views
            // can be told apart from the new ones.
            View[] oldViews = ViewUtil.getViews(content);
            View[] currentViews = null;

            if (contentFrameLayoutRes != -1) {
                // set new content
                currentViews = mResources.get(contentFrameLayoutRes);
                // Cache miss: the layout is inflated into the frame and the views it produced are
                // stored under its id, with the number of old children passed to
                // ViewUtil.getViews.
                if (null == currentViews) {
                    // never inflated
                    View.inflate(this, contentFrameLayoutRes, content);
                    // remember new resources
                    mResources.put(contentFrameLayoutRes, currentViews = ViewUtil.getViews(content, null != oldViews ? oldViews.length : 0));
                } else if (!Arrays.equals(currentViews, oldViews)) {
                    // Cached views that are not what the frame currently shows are re-added as the
                    // same instances; the old views are removed further down, after the new ones
                    // are already attached.
                    final int length = currentViews.length;
                    // wiederverwenden
                    for (int i = 0; i < length; i++) {
                        content.addView(currentViews[i]);
                    }
                } else {
                    // The cached views are already the frame's content, so they are only measured
                    // again with EXACTLY specs at the frame's current width and height.
                    final int length = currentViews.length;
                    for (int i = 0; i < length; i++) {
                        currentViews[i].measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY));
                    }
                }
            }

            // remove old views
            if (oldViews != null && !Arrays.equals(oldViews, currentViews)) {

                // Outgoing views lose the soft keyboard, have their WebViews stopped and are
                // removed. With -1 the current views stay null, so all old views go and the frame
                // is left empty.
                SoftInputUtil.hideSoftKeyboardRecursive(oldViews);

                for (View rm : oldViews) {
                    WebView.stopLoading(rm, true);
                    content.removeView(rm);
                }
            }
        }
    }

    /**
     * Prüft, ob etwas im Cache liegt
     */
    protected boolean isInCache(int resId) {
        // True once the layout has been inflated through setupLayout, whether or not its views are
        // attached right now.
        return null != mResources.get(resId);
    }

    protected View[] getOnScreen(int resId) {
        // Returns the cached views only when every one of them has a parent. It returns null for
        // an unknown id, an empty entry, or views parked outside the hierarchy.
        View[] result = mResources.get(resId);
        if (null != result && result.length > 0) {
            for (View v : result) {
                // a view without parent is parked, i.e. not on screen
                if (v.getParent() == null) {
                    return null;
                }
            }
            return result;
        }
        return null;
    }

    protected boolean isOnScreen(int resId) {
        return null != getOnScreen(resId);
    }

    public void onGenreSelected(final Genre genre) {

        Intent intent;
        // In ProgramActivity the activity's own Intent is changed. Any other activity builds a new
        // ProgramActivity Intent that carries over the time, channel group and search extras.
        if (this instanceof ProgramActivity) {
            // -----------------------------------------------------------------------------------------
            // Hier nun die Programm Variation:
            // -----------------------------------------------------------------------------------------
            intent = getIntent();
        } else {
            // -----------------------------------------------------------------------------------------
            // Jede andere Activity wird auf Programm umgestellt
            // -----------------------------------------------------------------------------------------
            intent = createIntent(this, ProgramActivity.class);
        }
        // Genre muss unterscheidungsfähig sein
        if (intent.getIntExtra(EXTRA_GENRE, -1) != genre.getId()) {
            // als Extra mit übernehmen, oder Extra mit Standard überlagern
            if (genre == Genre.ALL) {
                // Genre.ALL removes the filter instead of storing its id.
                intent.removeExtra(EXTRA_GENRE);
            } else {
                // A different genre is stored, and the channel is cleared, just as
                // onChannelSelected clears the genre. Picking the stored genre again takes the
                // else path and removes the filter: with 7 stored, picking 7 leaves no genre
                // filter.
                intent.putExtra(EXTRA_GENRE, genre.getId());
            }

            // gesetzter Channel muss gelöscht werden
            intent.removeExtra(EXTRA_CHANNEL);
        } else {
            // gesetzte Genre : Extra löschen!
            intent.removeExtra(EXTRA_GENRE);
        }

        // The same Intent object means ProgramActivity itself: the displayed time is dropped so
        // that onRefresh recomputes it, and the view refreshes in place. Otherwise ProgramActivity
        // is started.
        if (intent == getIntent()) {
            intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
            doRefresh();
        } else {
            startActivity(intent);
        }

        // Floating overlays and drawers are closed in both cases.
        hideFloating();
    }


    public void onChannelGroupModeChanged(View view) {
        if (view instanceof CompoundButton) {
            // A checkable view supplies its own state; any other view falls back to the session's
            // current mode.
            onChannelGroupModeChanged(null, ((CompoundButton)view).isChecked());
        } else {
            onChannelGroupModeChanged(null, getSession().isCurrentMainChannelGroups());
        }
    }

    public void onToggleContainerMinMax(View view) {
        // Finds the content sibling of the menu container that holds the clicked view and moves it
        // into the main frame.
        final View content = ViewUtil.findSiblingViewById(ViewUtil.findParentViewById(view, R.id.mainframe_container_menu), R.id.mainframe_container_content);
        final View mainFrame = findViewById(de.lorvanix.base.R.id.mainframe);


        ((ViewGroup) content.getParent()).removeView(content);
        ((ViewGroup) mainFrame).addView(content);
    }

    /**
     * The default overload also carries over the current view.
     */
    static Intent createIntent(final Context context, final Class<? extends Activity> activityClass) {
        return createIntent(context, activityClass, true);
    }

    /**
     * Erstellt die Intent und übernimmt Zeit-, Sendergruppen- und Suchangaben der aufrufenden Activity.
     *
     * @param addKlackView bestimmt, ob die aktuelle KlackView übernommen wird
     */
    static Intent createIntent(final Context context, final Class<? extends Activity> activityClass, final boolean addKlackView) {
        final Intent intent = new Intent(context, activityClass);

        // Restricts Intent resolution to this app's package.
        intent.setPackage(context.getPackageName());

        // Extras are copied only from an Activity context; an absent extra stays absent instead of
        // being set to -1 or null.
        if (context instanceof Activity) {
            final Intent thatIntent = ((Activity) context).getIntent();
            if (null != thatIntent) {
                if (thatIntent.hasExtra(EXTRA_TIME_IN_SECONDS))
                    intent.putExtra(EXTRA_TIME_IN_SECONDS, thatIntent.getIntExtra(EXTRA_TIME_IN_SECONDS, -1));
                if (thatIntent.hasExtra(EXTRA_TIME_HINT))
                    intent.putExtra(EXTRA_TIME_HINT, thatIntent.getIntExtra(EXTRA_TIME_HINT, -1));
                if (thatIntent.hasExtra(EXTRA_CHANNELGROUP))
                    intent.putExtra(EXTRA_CHANNELGROUP, thatIntent.getIntExtra(EXTRA_CHANNELGROUP, -1));

                if (thatIntent.hasExtra(EXTRA_SEARCH_TITLE)) intent.putExtra(EXTRA_SEARCH_TITLE, thatIntent.getStringExtra(EXTRA_SEARCH_TITLE));
                if (thatIntent.hasExtra(EXTRA_SEARCH_ALL)) intent.putExtra(EXTRA_SEARCH_ALL, thatIntent.getStringExtra(EXTRA_SEARCH_ALL));
                if (thatIntent.hasExtra(EXTRA_SEARCH_DESCRIPTION)) intent.putExtra(EXTRA_SEARCH_DESCRIPTION, thatIntent.getStringExtra(EXTRA_SEARCH_DESCRIPTION));
                if (thatIntent.hasExtra(EXTRA_SEARCH_ACTOR)) intent.putExtra(EXTRA_SEARCH_ACTOR, thatIntent.getStringExtra(EXTRA_SEARCH_ACTOR));
                if (thatIntent.hasExtra(EXTRA_SEARCH_USER)) intent.putExtra(EXTRA_SEARCH_USER, thatIntent.getBooleanExtra(EXTRA_SEARCH_USER, false));
                if (thatIntent.hasExtra(EXTRA_SEARCH_CHANNELGROUP)) intent.putExtra(EXTRA_SEARCH_CHANNELGROUP, thatIntent.getIntExtra(EXTRA_SEARCH_CHANNELGROUP, -1));
            }
        }

        // The view ordinal is added only for AbstractFunkeActivity contexts that report a non-null
        // current view.
        if (addKlackView && context instanceof AbstractFunkeActivity) {
            final KlackViewEnum klackView = ((AbstractFunkeActivity) context).getCurrentKlackView();
            if (null != klackView) {
                intent.putExtra(EXTRA_KLACKVIEW, klackView.ordinal());
            }
        }

        return intent;
    }

    protected void hideNavigationBottomBar() {
        // Zeros for the top state, top layout and content leave those parts untouched, and
        // animation is on.
        setupLayout(0, 0, 0, 0, -1, 0, true);
    }

    /**
     * Empty hooks for subclasses with channel group panels; the base versions do nothing.
     */
    public void onChannelGroupModeChanged(CompoundButton button, boolean mainChannelGroup) {
    }

    public void onToggleChannelGroups(View view) {
    }

    public void onShowChannelGroups(View view) {
        // Opening the channel groups first closes the genre drawer and then the bottom bar.
        onHideGenres();
        hideNavigationBottomBar();
    }

    public void onHideChannelGroups(View view) {
    }

    private void showSubscriptionPopup() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Showing a DialogFragment after the state has been saved throws, so the popup is skipped
        // then. hasInstance keeps a second popup from stacking on an open one.
        if (!fragmentManager.isStateSaved()) {
            if (!PopupSubscriptionNG.hasInstance(fragmentManager)) {
                PopupSubscriptionNG.newInstance().show(fragmentManager, "PopupSubscriptionNG");

                onHideChannelGroups(null);
                hideNavigation();
            }
        }
    }

    public void onShowGenres(View view) {
        DrawerView drawerView = ViewUtil.findViewByClass(findViewById(R.id.menu_genres), DrawerView.class);
        if (null != drawerView) {
            drawerView.openDrawer();
        }

        // Reset before each picker so a cancel from an earlier dialog does not block this one.
        mDialogCancelled = false;

        final Intent intent = getIntent();
        // Genre id 0 means all genres; the dismiss handler maps 0 back to Genre.ALL.
        int genre = intent != null && intent.hasExtra(EXTRA_GENRE) ? intent.getIntExtra(EXTRA_GENRE, 0) : 0;
        final GenrePicker aGenreDialog = new GenrePicker(this, 0.7f, genre);
        final int timeInSeconds = intent.getIntExtra(EXTRA_TIME_IN_SECONDS, (int) (System.currentTimeMillis() / 1000));
        // The long multiplication avoids int overflow: 1700000000 × 1000 exceeds the int maximum
        // of 2147483647.
        aGenreDialog.setSelectedTimeInMillis(timeInSeconds * 1000L);

        aGenreDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDialogCancelled = true;
            }
        });

        aGenreDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On confirm, the picked time is rounded down to the minute and stored with the
                // User hint. The keepState and displayed-time extras are dropped, and the picked
                // day start is stored as the user day.
                if (!mDialogCancelled) {
                    int beforeGenreId = (intent != null && intent.hasExtra(EXTRA_GENRE)) ? intent.getIntExtra(EXTRA_GENRE, -1) : -1;
                    int time = (int) (aGenreDialog.getSelectedTimeInMillis() / 1000);
                    time -= (time % 60);
                    getIntent().putExtra(EXTRA_TIME_IN_SECONDS, time);
                    getIntent().putExtra(EXTRA_TIME_HINT, Time.User.ordinal());
                    getIntent().removeExtra("keepState");
                    getIntent().removeExtra(EXTRA_TIME_IN_SECONDS_USED);
                    int day = CalendarUtil.getStartOfDay(time);
                    getIntent().putExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS, day);
                    int genreId = aGenreDialog.getSelectedGenreId();
                    // A changed genre goes through onGenreSelected, which refreshes or starts
                    // ProgramActivity. An id the session does not know, or an unchanged genre,
                    // leads only to a refresh, which shows the newly picked time.
                    if (genreId != beforeGenreId) {
                        if (genreId == 0) {
                            onGenreSelected(Genre.ALL);
                        } else {
                            Genre genre = getSession().getGenre(aGenreDialog.getSelectedGenreId());
                            if (genre != null) {
                                onGenreSelected(genre);
                            } else {
                                doRefresh();
                            }
                        }
                    } else {
                        doRefresh();
                    }
                }
            }
        });

        aGenreDialog.show();

        onHideChannelGroups(null);
        hideNavigation();
        // The page view is tracked when the picker opens, not when a choice is made.
        Application.trackPageView(this, "/Genres", null, 1);
    }

    public void onHideGenres() {
        DrawerView drawerView = ViewUtil.findViewByClass(findViewById(R.id.menu_genres), DrawerView.class);
        if (null != drawerView) {
            drawerView.closeDrawer();
        }
        // Only the genres navigation item is deselected; other items keep their state.
        setNavigationItemSelected(KlackViewEnum.genres, false, false);
    }

    public void onToggleGenres(View view) {
        DrawerView drawerView = ViewUtil.findViewByClass(findViewById(R.id.menu_genres), DrawerView.class);
        if (null != drawerView) {
            drawerView.toggleDrawer();
        }
    }

    protected void onNavigationBottomBarShown() {
        onHideChannelGroups(null);
    }

    public void onChannelGroupSelected(final ChannelGroup channelGroup) {
        // TOGGLE is a marker entry that switches between main and other channel groups instead of
        // selecting a group.
        if (channelGroup == ChannelGroup.TOGGLE) {
            onChannelGroupModeChanged(null, getSession().isCurrentMainChannelGroups());
            return;
        }
        if (channelGroup != null) {
            final Intent intent = getIntent();
            // A channel group replaces any single-channel filter. Under the Now hint the explicit
            // time is removed too, so the refresh shows the current minute and not an older stored
            // one.
            intent.removeExtra(EXTRA_CHANNEL);
            if (intent.getIntExtra(EXTRA_TIME_HINT, -1) == Time.Now.ordinal()) {
                intent.removeExtra(EXTRA_TIME_IN_SECONDS);
            }
            intent.putExtra(EXTRA_CHANNELGROUP, channelGroup.getId());
        }
        // The view refreshes and the panel closes even when channelGroup is null.
        doRefresh();
        onHideChannelGroups(null);
    }

    public void onChannelSelected(final Channel channel) {
        final boolean isProgramActivity = this instanceof ProgramActivity;

        final Intent intent;
        if (isProgramActivity) {
            // -----------------------------------------------------------------------------------------
            // Hier nun die Programm Variation:
            // -----------------------------------------------------------------------------------------
            intent = getIntent();
        } else {
            // -----------------------------------------------------------------------------------------
            // Jede andere Activity wird auf Programm umgestellt
            // -----------------------------------------------------------------------------------------
            intent = createIntent(this, ProgramActivity.class);
        }

        // A channel replaces the genre filter, and the displayed time is dropped so that onRefresh
        // recomputes it.
        intent.removeExtra(EXTRA_GENRE);
        intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
        intent.putExtra(EXTRA_CHANNEL, channel.getId());

        if (isProgramActivity) {
            doRefresh();
        } else {
            startActivity(intent);
        }
    }

    public void onTimeSelected(View view) {
        Object tag = view.getTag();
        // The view's tag must be the name of a Time constant. Unknown names make valueOf throw,
        // and the exception is swallowed, so the click does nothing.
        if (tag instanceof String) {
            try {
                onTimeSelected(Time.valueOf((String) tag));
            } catch (Throwable t) {
            }
        }
    }

    public void onTimeSelected(final Time time) {

        final Intent intent = getIntent();
        // Each listed case stores the time and its hint and drops the displayed time so that
        // onRefresh recomputes it. A value without a case leaves the Intent unchanged and still
        // refreshes.
        switch (time) {
            case Today:
            case Now: {
                // No explicit time is kept, so onRefresh falls back to the current minute.
                intent.removeExtra(EXTRA_TIME_IN_SECONDS);
                intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
                break;
            }

            case Soon: {
                // One hour from now, rounded down to the minute: a current time of 1700000059
                // gives 1700003659, stored as 1700003640.
                int timeOffset = (int) (System.currentTimeMillis() / 1000) + 60 * 60;
                timeOffset -= (timeOffset % 60);
                intent.putExtra(EXTRA_TIME_IN_SECONDS, timeOffset);
                intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
                break;
            }
            case PrimeTime: {
                // 20:15:00 today in the default time zone, even when that moment has already
                // passed. The milliseconds of the current instant remain in the Calendar, and the
                // division by 1000 drops them.
                final Calendar primeTime = Calendar.getInstance();
                primeTime.set(Calendar.HOUR_OF_DAY, 20);
                primeTime.set(Calendar.MINUTE, 15);
                primeTime.set(Calendar.SECOND, 0);
                intent.putExtra(EXTRA_TIME_IN_SECONDS, (int) (primeTime.getTimeInMillis() / 1000));
                intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
                break;
            }

            case NightTime: {
                final Calendar nightTime = Calendar.getInstance();
                nightTime.set(Calendar.HOUR_OF_DAY, 22);
                nightTime.set(Calendar.MINUTE, 0);
                nightTime.set(Calendar.SECOND, 0);
                intent.putExtra(EXTRA_TIME_IN_SECONDS, (int) (nightTime.getTimeInMillis() / 1000));

                intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
                break;
            }

            case Tomorrow: {
                // The same clock time on the next calendar day with the seconds zeroed; the
                // minutes are not rounded. DayAfterTomorrow and Yesterday below work the same way
                // with +2 and -1 days.
                final Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                tomorrow.set(Calendar.SECOND, 0);
                intent.putExtra(EXTRA_TIME_IN_SECONDS, (int) (tomorrow.getTimeInMillis() / 1000));

                intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
                break;
            }

            case DayAfterTomorrow: {
                final Calendar dayAfterTomorrow = Calendar.getInstance();
                dayAfterTomorrow.add(Calendar.DAY_OF_YEAR, 2);
                dayAfterTomorrow.set(Calendar.SECOND, 0);
                intent.putExtra(EXTRA_TIME_IN_SECONDS, (int) (dayAfterTomorrow.getTimeInMillis() / 1000));

                intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
                break;
            }

            case Yesterday: {
                final Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DAY_OF_YEAR, -1);
                yesterday.set(Calendar.SECOND, 0);
                intent.putExtra(EXTRA_TIME_IN_SECONDS, (int) (yesterday.getTimeInMillis() / 1000));

                intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(EXTRA_TIME_HINT, time.ordinal());
                break;
            }

            case OtherDateTime: {
                // OtherDateTime opens a picker and returns without refreshing. A confirmed pick
                // calls onTimeSelected(millis, false, true), which stores the user day before
                // handing on to the base class.
                mDialogCancelled = false;
                final DateTimePickerNG dtp = new DateTimePickerNG(this, 0.7f);
                // Starts from the requested time, or from now; the long multiplication avoids int
                // overflow.
                dtp.setSelectedTimeInMillis(intent.getIntExtra(EXTRA_TIME_IN_SECONDS, (int) (System.currentTimeMillis() / 1000)) * 1000L);

                dtp.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mDialogCancelled = true;
                    }
                });
                dtp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!mDialogCancelled) {
                            onTimeSelected(dtp.getSelectedTimeInMillis(), false, true);
                        }
                    }
                });
                dtp.show();
                Application.trackPageView(this, "/Andere Zeit", null, 1);
                return;
            }
        }

        doRefresh();
    }

    public void onChannelFilterChanged(CharSequence filter) {
        View channelListing = findViewById(R.id.listing_channels);
        if (channelListing != null) {
            // The filter reaches the channel list only when its adapter implements
            // ITextFilteredAdapter; other adapters are left unfiltered.
            AdapterView adapterView = ViewUtil.findViewByClass(channelListing, AdapterView.class);
            if (adapterView != null && adapterView.getAdapter() instanceof ITextFilteredAdapter) {
                ((ITextFilteredAdapter) adapterView.getAdapter()).setFilterText(filter.toString());
            }
        }
    }

    public void onHideSoftInput(final View view) {
        SoftInputUtil.hideSoftKeyboard(view);
    }

    @Override
    public void hideFloating() {
        // After the base class, the bottom bar, channel groups, genres drawer and navigation
        // drawer are closed, in that order.
        super.hideFloating();

        hideNavigationBottomBar();
        onHideChannelGroups(null);
        onHideGenres();
        hideNavigation();
    }

    /**
     * auf der Hinterseite wurde geklickt
     */
    public void onGlasPaneTouch(final View view) {
        hideFloating();
    }

    /**
     * ein getSession mit dem richtigen Typ zurückgeben
     */
    protected Session getSession() {
        // The singleton is cast to this app's Session type, so it must have been created as one.
        return (Session) Session.getInstance();
    }

    public void setDetailTitle(final int channelId) {
        if (null != aDrawerRight) {
            // Shows the clean name of the channel in the detail drawer's title, or clears and
            // hides the title when the channel id is unknown.
            final View titleText = aDrawerRight.findViewById(androidx.media.R.id.title);
            if (titleText instanceof TextView) {
                final Channel selectedChannel = AbstractSession.getChannelById(channelId);
                if (null != selectedChannel) {
                    //noinspection ConstantConditions
                    ((TextView) titleText).setText(selectedChannel.getNameClean());
                    titleText.setVisibility(View.VISIBLE);
                } else {
                    //noinspection ConstantConditions
                    ((TextView) titleText).setText(null);
                    titleText.setVisibility(View.GONE);
                }
            }
        }
    }

    public boolean onShowDetails(final long programId, final int channelId, final String channelName) {
        // Same as the four-argument version, without preloaded broadcast data.
        return onShowDetails(programId, channelId, channelName, null);
    }

    public boolean onShowDetails(final long programId, final int channelId, final String channelName, final BroadcastDataNG broadcastData) {
        // Tablet path: taken when the drawer layout and the right container exist. Anything other
        // than a ProgramDetailView is cleared out and the detail layout inflated when the
        // container is empty, so child 0 is a ProgramDetailView afterwards.
        if (null != aDrawerLayout && null != aDrawerRightContainer) {
            aDrawerRight.setVisibility(View.VISIBLE);
            if (aDrawerRightContainer.getChildCount() > 0 && !(aDrawerRightContainer.getChildAt(0) instanceof ProgramDetailView)) {
                aDrawerRightContainer.removeAllViews();
            }
            if (aDrawerRightContainer.getChildCount() == 0) {
                View.inflate(this, R.layout.fragment_detail_normal_new, aDrawerRightContainer);
            }
            final ProgramDetailView view = (ProgramDetailView) aDrawerRightContainer.getChildAt(0);
            // The listener is created once per activity and then reused; it holds on to the detail
            // view of that first call.
            if (null == aDrawerRightProgramDetailViewOnGlobalLayoutListener) {
                aDrawerRightProgramDetailViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        final View container = view.findViewById(R.id.item_pager_container);
                        if (container != null) {
                            // The pager container gets a 16:10 shape based on the drawer width, or
                            // on the item image height dimension if reading the width fails.
                            // Integer division rounds down first: a width of 810 gives 810 / 16 =
                            // 50, then 500.
                            int height = AbstractHoerzuActivity.this.getResources().getDimensionPixelOffset(R.dimen.item_image_height);
                            try {
                                height = AbstractHoerzuActivity.this.aDrawerRight.getLayoutParams().width;
                            } catch (Throwable t) {
                                // ignore
                            }
                            height = height / 16 * 10;
                            ViewGroup.LayoutParams params = container.getLayoutParams();
                            params.height = height;
                            container.setLayoutParams(params);
                        }
                    }
                };
            }
            // Removing before adding keeps the listener registered at most once, even though
            // onShowDetails runs repeatedly; the listener also removes itself after its first run.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(aDrawerRightProgramDetailViewOnGlobalLayoutListener);
            view.getViewTreeObserver().addOnGlobalLayoutListener(aDrawerRightProgramDetailViewOnGlobalLayoutListener);

            // A page view is tracked only when the shown broadcast changes and the id is not
            // Long.MIN_VALUE.
            if (view.getBroadcastId() != programId && programId != Long.MIN_VALUE) {
                trackCurrentPageView("Details/" + programId);
            }
            view.update(programId);
            aDrawerLayout.openDrawer(aDrawerNavigation);

            // remember the active detail ID
            getIntent().putExtra(EXTRA_TABLET_DETAIL_ID, programId);
            // The id stored just above lets reopenDetailIfNecessary restore the detail after a
            // refresh. The left menu is hidden while a detail is shown, and the drawer-close
            // listener shows it again.
            if (null != aDrawerMenu) {
                aDrawerMenu.setVisibility(View.GONE);
            }
            view.onTop();
            return true;
        } else {
            // Phone path: a new ProgramDetailActivity gets the copied navigation extras, the
            // optional broadcast data and the id. Both paths return true.
            final Intent intent = createIntent(this, ProgramDetailActivity.class);
            if (null != broadcastData) {
                intent.putExtra("broadcastData", broadcastData);
            }
            intent.putExtra("id", programId);
            clearLastTrackCurrentView();
            startActivity(intent);
            return true;
        }
    }

    /**
     * Öffnet einen mailto: Link; fehlt der Betreff, werden Betreff und App-Infos ergänzt.
     *
     * @param view
     * @param href
     */
    public void onMailToClicked(final View view, final String href) {
        // A link that already has a subject is opened unchanged. Otherwise the URI is rebuilt from
        // the address, the remaining headers, the app name and version as subject, and app info as
        // body.
        final MailTo mailto = MailTo.parse(href);
        final String mailSubject = mailto.getSubject();
        String theOnlyFix = href;
        if (null == mailSubject) {
            final Map<String, String> headers = mailto.getHeaders();
            final StringBuilder mailSendBinding = new StringBuilder();
            // mailto:
            mailSendBinding.append("mailto:");
            mailSendBinding.append(mailto.getTo());
            mailSendBinding.append('?');
            // The address already sits before the '?', so a "to" header is dropped so that it is
            // not repeated.
            headers.remove("to");
            // subject füllen
            final String appNameAndVersion = Application.getAppNameAndVersion(this);
            headers.put("subject", appNameAndVersion);
            // body mit App-Infos füllen
            final String appInfo = ((Application) getApplication()).getAppInfo();
            final String //
                    additionalInfoForMail = getString(de.lorvanix.base.R.string.text_additional_info_on_mail);
            // The body is set only when both the app info and the lead-in text are non-null.
            if (null != appInfo && null != additionalInfoForMail) {
                headers.put("body", additionalInfoForMail + appInfo);
            }
            // Each header becomes an encoded key=value pair followed by '&'. The subject is always
            // present, so at least one pair is written and the final character is an '&' to
            // delete, for example mailto:<to>?subject=<app>&body=<info>.
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                mailSendBinding.append(android.net.Uri.encode(entry.getKey()));
                mailSendBinding.append('=');
                mailSendBinding.append(android.net.Uri.encode(entry.getValue()));
                mailSendBinding.append('&');
            }
            // to remove the last '&'
            mailSendBinding.deleteCharAt(mailSendBinding.length() - 1);
            theOnlyFix = mailSendBinding.toString();
        }

        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(theOnlyFix));
            // Tells the handling app which application sent the link.
            intent.putExtra("com.android.browser.application_id", getPackageName());
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(this, e);
            Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * finde die Ausgewählte Option im Referenztyp, dann setzen wir über die Baumstruktur den Parameter toSelect
     */
    protected void setNavigationItemSelected(final KlackViewEnum target, final boolean toSelect, final boolean deselectAll) {
        final View navigation = findViewById(de.lorvanix.base.R.id.navigation);
        if (null != navigation) {
            // In the top navigation, all tagged items can be cleared first; then only the target
            // item gets the requested state. A null target just clears.
            if (deselectAll) {
                final Collection<View> items = ViewUtil.findViewsWithTagKey(navigation, de.lorvanix.base.R.id.klackViewTag);
                for (final View item : items) {
                    // deaktiviert
                    item.setSelected(false);
                }
            }
            if (null != target) {
                View targetView = ViewUtil.findViewByTag(navigation, de.lorvanix.base.R.id.klackViewTag, target);
                if (null != targetView) {
                    targetView.setSelected(toSelect);
                }
            }
        }

        // ------------------------------------------------------------
        // TABLET
        // ------------------------------------------------------------
        // Seitennavigation ist auf dem Tablet betroffen
        final View sideNavigation = findViewById(R.id.navigationbar_left);
        if (sideNavigation != null) {
            // The tablet side menu works the same way, and additionally collects each MenuView
            // ancestor of the items to decide which containers are marked and expanded.
            Map<MenuView, Boolean> buffer = new HashMap<MenuView, Boolean>();
            final Collection<View> items = ViewUtil.findViewsWithTagKey(sideNavigation, de.lorvanix.base.R.id.klackViewTag);
            for (final View item : items) {
                if (item.getTag(de.lorvanix.base.R.id.klackViewTag) == target) {
                    item.setSelected(toSelect);
                } else if (deselectAll) {
                    item.setSelected(false);
                }
                ViewParent parent = item.getParent();
                // only buffer when it's (somewhere) selected
                if (item.isSelected()) {
                    while (parent != null && parent != sideNavigation) {
                        if (parent instanceof MenuView) {
                            // should also happen multiple times when
                            // multiple levels of MenuViews exist
                            buffer.put((MenuView) parent, Boolean.TRUE);
                        }
                        parent = parent.getParent();
                    }
                } else {
                    while (parent != null && parent != sideNavigation) {
                        if (parent instanceof MenuView && !buffer.containsKey(parent)) {
                            buffer.put((MenuView) parent, Boolean.FALSE);
                        }
                        parent = parent.getParent();
                    }

                }
            }
            // first, select the containers as well
            for (Map.Entry<MenuView, Boolean> item : buffer.entrySet()) {
                // Every collected container gets its selected state first; then only the TRUE ones
                // are expanded, and FALSE ones are deselected but not collapsed.
                item.getKey().setSelected(item.getValue());
            }

            // then expand all
            for (Map.Entry<MenuView, Boolean> item : buffer.entrySet()) {
                if (item.getValue()) {
                    item.getKey().expand();
                }
            }

        }

    }

    public void onQuickSearchSubmit(final View view) {
        final View searchText = findViewById(de.lorvanix.hoerzu.R.id.quicksearch);
        if (searchText instanceof TextView) {
            final Intent intent = getIntent();
            final String text = ((TextView) searchText).getText().toString();
            // The raw text is stored or removed before the length check, so a too-short term still
            // changes EXTRA_SEARCH_ALL on this Intent.
            if (text.length() > 0) {
                intent.putExtra(EXTRA_SEARCH_ALL, text);
            } else {
                intent.removeExtra(EXTRA_SEARCH_ALL);
            }
            final String mangled = Helper.mangleSearchString(text, false);
            if (mangled != null) {
                // Counts the characters of the processed term without stars and spaces: "ab*"
                // gives 3 − 1 = 2 and passes, while "a *" gives 1 and leads to the toast.
                final int len = mangled.length() - Helper.countCharIn(mangled, '*') - Helper.countCharIn(mangled, ' ');
                if (len >= MIN_SEARCH_TEXT_LENGTH) {
                    SoftInputUtil.hideSoftKeyboardRecursive(searchText);
                    ((TextView) searchText).setText("");
                    if (searchText instanceof EditText) {
                        EditText searchViewEdit = (EditText) searchText;
                        searchViewEdit.setCursorVisible(false);
                        searchViewEdit.setHint(getString(R.string.hint_quick_search));
                    }
                    // The current channel group is recorded for the search. createIntent then
                    // copies it, the search term and the current view into the
                    // SearchResultActivity Intent.
                    intent.putExtra(EXTRA_SEARCH_CHANNELGROUP, getCurrentChannelGroup().getId());
                    startActivity(createIntent(this, SearchResultActivity.class));
                    hideFloating();
                    return;
                }
            }
            // Reached when the processed term is null or too short.
            Toast.makeText(this, "Suchfeld muss mindestens zwei Zeichen beinhalten.", Toast.LENGTH_LONG).show();
        }
    }

    protected void hideNavigation() {
        // Closes the navigation drawer only when it is open.
        if (null != aDrawerLayout && aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
            aDrawerLayout.closeDrawer(aDrawerNavigation);
        }
    }

    protected void setPrimaryTitle(final CharSequence text) {
        final View v = findViewById(R.id.navigation_top_title_primary);
        if (v instanceof TextView) {
            // A null or empty text hides the title view; the id overloads below hide it for id 0.
            if (null == text || text.length() == 0) {
                v.setVisibility(View.GONE);
            } else {
                //noinspection ConstantConditions
                ((TextView) v).setText(text);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setPrimaryTitle(final int textId) {
        final View v = findViewById(R.id.navigation_top_title_primary);
        if (v instanceof TextView) {
            if (textId == 0) {
                v.setVisibility(View.GONE);
            } else {
                //noinspection ConstantConditions
                ((TextView) v).setText(textId);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setSecondaryTitle(final CharSequence text) {
        final View v = findViewById(R.id.navigation_top_title_secondary);
        if (v instanceof TextView) {
            if (null == text || text.length() == 0) {
                v.setVisibility(View.GONE);
            } else {
                //noinspection ConstantConditions
                ((TextView) v).setText(text);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setSecondaryTitle(final int textId) {
        final View v = findViewById(R.id.navigation_top_title_secondary);
        if (v instanceof TextView) {
            if (textId == 0) {
                v.setVisibility(View.GONE);
            } else {
                //noinspection ConstantConditions
                ((TextView) v).setText(textId);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setTopTitle(final CharSequence text) {
        final View v = findViewById(R.id.navigation_top_title);
        if (v instanceof TextView) {
            if (null == text || text.length() == 0) {
                // Unlike the primary and secondary titles, the top title also clears its text when
                // hidden.
                v.setVisibility(View.GONE);
                //noinspection ConstantConditions
                ((TextView) v).setText(null);
            } else {
                //noinspection ConstantConditions
                ((TextView) v).setText(text);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setTopTitle(final int textId) {
        final View v = findViewById(R.id.navigation_top_title);
        if (v instanceof TextView) {
            if (textId == 0) {
                v.setVisibility(View.GONE);
            } else {
                //noinspection ConstantConditions
                ((TextView) v).setText(textId);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setTopLogoEnabled(final boolean enabled, final boolean animated, final Animation.AnimationListener listener) {
        final View view = findViewById(R.id.klack_logo);
        if (null != view) {
            if (animated) {
                // Any running animation is cancelled so that two fades do not overlap on the logo.
                if (null != view.getAnimation()) {
                    view.getAnimation().cancel();
                }
                AlphaAnimation alphaAnimation;
                if (enabled) {
                    alphaAnimation = new AlphaAnimation(0f, 1f);
                } else {
                    alphaAnimation = new AlphaAnimation(1f, 0f);
                }
                alphaAnimation.setDuration(500);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // A fade-in makes the view visible at alpha 0 when it starts; a fade-out
                        // sets it to GONE when it ends. The caller's listener receives all three
                        // callbacks after that.
                        if (enabled) {
                            view.setAlpha(0f);
                            view.setVisibility(View.VISIBLE);
                        }
                        if (null != listener) listener.onAnimationStart(animation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        if (null != listener) listener.onAnimationRepeat(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!enabled) {
                            view.setVisibility(View.GONE);
                        }
                        if (null != listener) listener.onAnimationEnd(animation);
                    }
                });
                view.setAnimation(alphaAnimation);
                alphaAnimation.start();
            } else {
                // Without animation, the visibility switches at once.
                view.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void setTopLogoEnabled(final boolean enabled) {
        setTopLogoEnabled(enabled, false, null);
    }

    protected void setTopBackEnabled(final boolean enabled) {
        final View view = findViewById(R.id.navigation_button_back);
        if (null != view) {
            view.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * setzt Farbe und Höhe der Randlinie der oberen Navigation
     *
     * @param color
     * @param height
     */
    protected void setNavigationTopBorderColorAndHeight(final int color, final float height) {
        final View v = findViewById(R.id.navigation_top_border);
        if (null != v) {
            v.setBackgroundColor(color);
            final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // The height is truncated to whole pixels; the view must already have layout params.
            layoutParams.height = (int) height;
            v.setLayoutParams(layoutParams);
        }
    }

    public void onDrawerStateChanged(DrawerView drawerView, boolean opened) {
        // When a DrawerView opens, the layout's drawers are closed so that they do not stack.
        if (opened && null != aDrawerLayout) {
            aDrawerLayout.closeDrawers();
        }
    }

    public boolean formatDay(final SpannableStringBuilder sb, final long time, final Time specialTime) {
        return formatDay(sb, time, specialTime, true);
    }

    public boolean formatDay(final SpannableStringBuilder sb, final long time, final Time specialTime, final boolean dayBold) {
        final Calendar now = Calendar.getInstance();
        final Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        // The bold span is created on the first bold call and reused afterwards.
        if (dayBold && aDateSpanDay == null) {
            aDateSpanDay = new FakeBoldSpan();
        }
        final int start = sb.length();

        // A calendar-day difference of -1, 0, 1 or 2 gives a word for yesterday, today, tomorrow
        // or the day after. Any other difference gives the short weekday from the dateDayShort
        // array, indexed from Monday, then the day.month date.
        final int dayDiff = CalendarUtil.daysDiff(now, day);
        switch (dayDiff) {
            case -1: // Gestern
                sb.append("Gestern");
                break;
            case 0: // Heute
                sb.append("Heute");
                break;
            case 1: // Morgen
                sb.append("Morgen");
                break;
            case 2: // Übermorgen
                sb.append("Übermorgen");
                break;
            default:
                // Wochentag-Kürzel und Datum
                sb.append(getResources().getStringArray(de.lorvanix.base.R.array.dateDayShort)[CalendarUtil.getDayOfWeekStartingMonday(time)]);
                if (dayBold) {
                    // In the default branch only the weekday abbreviation is bold, then the date
                    // is added and the method returns early; every path returns true.
                    sb.setSpan(aDateSpanDay, start, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                sb.append(' ').append(DateFormat.format(STRING_FORMAT_DATE3, day));
                return true;
        }
        if (dayBold) {
            sb.setSpan(aDateSpanDay, start, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return true;
    }

    private final FragmentResultListener fragmentResultListenerSubscriptionPopup = new FragmentResultListener() {
        @Override
        public void onFragmentResult(String requestKey, Bundle result) {
            // The popup reports the user's choice under key "a": 1 starts the monthly purchase, 2
            // opens the magazine shop, 3 the subscription FAQ, 4 contact, 5 the impressum view.
            // Any other value, including a missing one (-1), is ignored.
            switch (result.getInt("a", -1)) {
                case 1: {
                    onPurchaseMonthlyClicked();
                    break;
                }
                case 2: {
                    onABOMagazineClicked();
                    break;
                }
                case 3: {
                    hideFloating();
                    startActivity(InfoActivity.createSubscriptionFAQIntent(AbstractHoerzuActivity.this));
                    break;
                }
                case 4: {
                    onContactClicked();
                    break;
                }
                case 5: {
                    onShowKlackView(KlackViewEnum.impressum);
                    break;
                }
            }
        }
    };

    private void onShowGlobalTextScale() {
        // A small dialog that does not dim the screen behind it and closes on a touch outside.
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        hideNavigation();
        final SeekBar seekBar = new SeekBar(this);
        // Progress 0 to 150 maps to a text scale of 0.5 to 2.0: a scale of 1.2 gives progress 70,
        // and progress 100 sets 1.5. Every change is applied at once through
        // GlobalTextScaleService.
        seekBar.setMax(150);
        seekBar.setProgress(Math.round(GlobalTextScaleService.getTextScale(this) * 100 - 50));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int process, boolean fromUser) {
                GlobalTextScaleService.setTextScale(seekBar.getContext(), (50f + process) / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The dialog's width is 200 dp in pixels, and its height wraps the seek bar.
        dialog.setContentView(seekBar, new ViewGroup.LayoutParams((int) (200 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }


    public void onZattooLinkRedirect(final int channelId) {
        // An unknown channel id does nothing. Otherwise the click is tracked, and a link is built
        // from a string resource template, filled with the channel's dedicated id or, when that is
        // empty, its clean name, with the partner query parameter added.
        final Channel channel = AbstractSession.getChannelById(channelId);
        if (channel != null) {
            trackEvent("AndroidApp",
                    "zattoo_btn_click",
                    "channelId_" + channelId,
                    -1);

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            String zattooId = channel.getZattoo();
            if (null == zattooId || zattooId.isEmpty()) {
                zattooId = channel.getNameClean();
            }
            final android.net.Uri url = android.net.Uri.parse(String.format(getString(R.string.url_zattoo_link), zattooId)).buildUpon()
                    .appendQueryParameter("partner", getString(R.string.zattoo_partner_id))
                    .build();
            try {
                intent.setData(url);
                intent.putExtra("com.android.browser.application_id", getPackageName());
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no app handles the link, the store listing is opened with the same Intent. If
                // that fails too, the error is logged and a toast shown.
                try {
                    final android.net.Uri uriZattooPlayStore = android.net.Uri.parse("market://details?id=com.zattoo.player");
                    intent.setData(uriZattooPlayStore);
                    intent.putExtra("com.android.browser.application_id", getPackageName());
                    startActivity(intent);
                } catch (ActivityNotFoundException e1) {
                    Log.e(this, e1);
                    Toast.makeText(this, "Zattoo App konnte nicht geöffnet werden.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void addBroadcastToRememberStatusChanged(long broadcastId) {
        try {
            // The stored list is read, the id appended if new, and the whole list written back as
            // a JSON array string. Any failure is swallowed.
            SharedPreferences prefDetails = getSharedPreferences(PREF_DETAILS, Context.MODE_PRIVATE);
            if (prefDetails != null) {
                JSONArray rememberStatusChangedArray = null;
                try {
                    if (prefDetails.contains(PROP_REMEMBER_STATUS_CHANGED)) {
                        // Unparseable JSON leaves the array null, which counts as an empty list.
                        rememberStatusChangedArray = new JSONArray(prefDetails.getString(PROP_REMEMBER_STATUS_CHANGED, null));
                    }
                } catch (JSONException e) {
                }
                ArrayList<Long> internalList = new ArrayList<Long>();
                if (rememberStatusChangedArray != null && rememberStatusChangedArray.length() > 0) {
                    for (int i = 0, l = rememberStatusChangedArray.length(); i < l; i++) {
                        internalList.add(rememberStatusChangedArray.getLong(i));
                    }
                }
                // Each id is stored once; adding the same broadcast again leaves the list
                // unchanged.
                if (!internalList.contains(broadcastId)) {
                    internalList.add(broadcastId);
                }
                // A non-empty parsed array is replaced by a fresh one before the list is written,
                // so old entries are not duplicated; an empty one is reused.
                if (rememberStatusChangedArray == null || rememberStatusChangedArray.length() > 0) {
                    rememberStatusChangedArray = new JSONArray();
                }
                for (int i = 0, l = internalList.size(); i < l; i++) {
                    rememberStatusChangedArray.put(internalList.get(i));
                }
                prefDetails.edit().putString(PROP_REMEMBER_STATUS_CHANGED, rememberStatusChangedArray.toString()).apply();
            }
        } catch (final Throwable t) {
            // ignore
        }
        // On tablets the TV planner refreshes at once so that the change shows.
        if (AbstractApplication.isTabletApp(this) && this instanceof TVPlanerActivity) {
            // refresh view to reflect alarm change
            doRefresh();
        }
    }

    @Override
    public void onTimeSelected(long millis, boolean resetWorkData, boolean manual) {
        // A manual pick stores the start of the picked day as the user day before the base class
        // handles the time; onRefresh and updateScrollForNaviTime compare against it.
        if (manual) {
            int time = CalendarUtil.getStartOfDay((int) (millis / 1000));
            getIntent().putExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS, time);
        }
        super.onTimeSelected(millis, resetWorkData, manual);
    }


    public static boolean checkBroadcastIsPlaceholder(final BroadcastNG broadcastNG) {
        if (null != broadcastNG) {
            final String title = broadcastNG.getCleanTitle();
            // A broadcast counts as a placeholder when its clean title contains the fixed
            // no-information phrase; null broadcasts and null titles do not.
            return null != title && title.contains("Keine Programminformationen");
        }
        return false;
    }


    public void updateScrollForNaviTime(final int scrollTimeToCheck) {
        // -1 means no scroll time to check. The rest acts only while the other-time button is
        // selected.
        if (scrollTimeToCheck != -1) {
            // Determine what the navigation time label should display.
            final View time = getNavigationTop();
            if (null != time) {
                // Get the button for "andere zeit"; it is only relevant if it is currently active.
                final View label = time.findViewWithTag(Time.OtherDateTime.name());
                if (null != label && label.isSelected()) {

                    Intent intent = getIntent();

                    final int actualDay = CalendarUtil.getStartOfDay(scrollTimeToCheck);
                    final int intentUserSelectedDay = intent.getIntExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS, -1);


                    final ITextView otherLabel = ViewUtil.findViewByClass(label, ITextView.class);

                    // Same reset rule as in onRefresh: a different day, or no stored day, unless
                    // the time is exactly midnight. The User hint is also dropped, so the next
                    // onRefresh falls back to Now.
                    if (actualDay != intentUserSelectedDay &&
                            (intentUserSelectedDay == -1 || scrollTimeToCheck > actualDay)) {
                        // 0. Reset system state
                        if (intent.hasExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS)) {
                            intent.removeExtra(EXTRA_TIME_USER_SELECT_IN_SECONDS);
                        }
                        if (intent.hasExtra(EXTRA_TIME_HINT)) {
                            int hint = intent.getIntExtra(EXTRA_TIME_HINT, -1);
                            if (hint != -1) {
                                if (Time.values()[hint] == Time.User) {
                                    intent.removeExtra(EXTRA_TIME_HINT);
                                }
                            }
                        }
                        // 1. reset label
                        if (otherLabel != null) {
                            otherLabel.setText("ANDERE ZEIT");
                        }

                        // 2. reset button state
                        label.setSelected(false);
                    }
                }
            }
        }
    }


    public void onCurtainClicked(final View view) {
        if (null != view) {
            // Focusing the curtain and clearing focus again moves focus off whatever view held it
            // before, for example the quick-search field.
            view.requestFocus();
            view.clearFocus();
        }
    }

    private void handleRotationLock() {
        // An auto-rotate setting of 0 means rotation is locked; a missing setting also counts as
        // locked.
        aRotationLocked = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
        // Subclasses may take over by returning true; the flag is still updated first.
        if (onInterceptRotationLock()) return;

        if (AbstractApplication.isTabletApp(this)) {
            // Tablets with the lock on stay in their current orientation family but may flip
            // within it, and without the lock they follow the sensor fully. Phones are always held
            // to sensor portrait.
            if (aRotationLocked) {
                // rotation is locked: keep the current orientation
                if (aCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * intercept {@link #handleRotationLock()}.
     *
     * @return <c>true</c> if intercept has done. <c>false</c> otherwise.
     */
    protected boolean onInterceptRotationLock() {
        return false;
    }

    /**
     * intercept {@link #onBackPressed()}.
     *
     * @return <c>true</c> if intercept has done. <c>false</c> otherwise.
     */
    protected boolean onInterceptBackPressed() {
        return false;
    }

    /**
     * Runs on the main looper handler given in onStart. Both onChange forms end in
     * handleRotationLock, so a change to the auto-rotate setting is applied while the activity is
     * started.
     */
    private class MyContentObserver extends ContentObserver {

        MyContentObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            handleRotationLock();
        }
    }

    private void closeDrawerViews() {
    }

    protected void onPurchaseMonthlyClicked() {
        Application application = ((Application) getApplication());
        // Every purchase callback, success or failure, simply refreshes the screen so that it
        // shows the current purchase state.
        application.startPurchase(this, new IPurchaseActionListener() {
            @Override
            public void onSkuDetailsUpdated() {
                doRefresh();
            }

            @Override
            public void onQueryPurchasesDone() {
                doRefresh();
            }

            @Override
            public void onPurchaseFailed(String tag) {
                doRefresh();
            }

            @Override
            public void onPurchasesUpdated() {
                doRefresh();
            }

            @Override
            public void onPurchaseFinished(String tag, String sku, String orderId, String developerPayload, Object data) {
                doRefresh();
            }

            @Override
            public void onTrackPurchaseDone(String source) {
                doRefresh();
            }

            @Override
            public void onPurchaseAlreadyOwned() {
                doRefresh();
            }

            @Override
            public void onPurchaseAbort() {
                doRefresh();
            }

            @Override
            public void onConsumeItemFinished() {
                doRefresh();
            }

            @Override
            public void onConsumeItemFailed(String sku) {
                doRefresh();
            }

            @Override
            public void onCrossDeviceCouponFinished(CrossDeviceCoupon coupon) {
                doRefresh();
            }

            @Override
            public void onCrossDeviceCouponFailed(String sku) {
                doRefresh();
            }
        });
    }

    protected void onABOMagazineClicked() {
        try {
            // Opens the fixed shop page through ACTION_VIEW; without a handling app, the error is
            // logged and a toast shown.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.publisher.example/alle-magazine/tv"));
            intent.putExtra("com.android.browser.application_id", getPackageName());
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(this, e);
            Toast.makeText(this, "Es konnte keine passende App gefunden werden.", Toast.LENGTH_SHORT).show();
        }
    }

    protected void onContactClicked() {
        // Goes through onShowKlackView, which opens the mail composer.
        onShowKlackView(KlackViewEnum.contact);
    }

    private boolean isStickyBottomAdAllowed() {
        // No sticky ad on the listed settings, info and subscription screens, or when the ad
        // factory is disabled or has no ad view for the checked position. On the detail screen the
        // app config decides.
        return !(this instanceof EditChannelsActivity) && !(this instanceof InfoActivity)
                && !(this instanceof LinkCatcherActivity) && !(this instanceof PrivacyActivity)
                && !(this instanceof ImprintActivity) && !(this instanceof SubscriptionActivity)
                && AdsFactory.hasAdViewAtPosition(0, 128)
                && AdsFactory.isEnabled()
                && (!(this instanceof ProgramDetailActivity) || ((AppConfig) AppConfig.getInstance()).isStickyFooterAdInDetailAllowed());
    }

    protected void setupStickyBanner() {
        // The footer root must be a StickyAdFooterContainer. It is only disabled here; enabling is
        // left to adjustStickyBottomBanner on resume and refresh.
        View container = findViewById(R.id.sticky_ad_footer_root);
        if (container != null) {
            stickyFooterAdContainer = (StickyAdFooterContainer) container;
            if (!isStickyBottomAdAllowed()) {
                stickyFooterAdContainer.disableLayout();
            }
        }
    }

    private void adjustStickyBottomBanner() {
        // Posted to the UI thread, and the container null check happens inside, at run time.
        runOnUiThread(() -> {
            if (stickyFooterAdContainer == null) return;

            if (!isStickyBottomAdAllowed()) {
                stickyFooterAdContainer.disableLayout();
            } else {
                stickyFooterAdContainer.enableLayout();
            }
        });
    }

    private void refreshAd() {
        if (stickyFooterAdContainer != null) {
            // Does nothing until setupStickyBanner has found the container.
            stickyFooterAdContainer.loadOrRefreshAd();
        }
    }

    @Override
    public void onAsyncDataLoaded() {
        // Newly loaded data also reloads or refreshes the footer ad.
        super.onAsyncDataLoaded();
        refreshAd();
    }

    @Override
    public void onEnabledChanged() {
        // Ad setting changes trigger a refresh, whose onRefresh call re-evaluates the sticky
        // banner.
        doRefresh();
    }

    @Override
    public void onAdConfigChanged() {
        doRefresh();
    }

    /**
     * Registered during field initialisation, which is before the activity is started, as
     * registerForActivityResult requires. When notification permission is granted, the exact-alarm
     * check follows.
     */
    public final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) {
                            checkScheduleExactAlarmPermission();
                        }
                    });

    public static void checkScheduleExactAlarmPermission() {
        // Works on the context held by ContextProvider and does nothing unless that context is an
        // Activity.
        final Context context = ContextProvider.getContext();
        if (context instanceof Activity) {
            // ab Android 33 nur fragen, wenn die Permission zum Anzeigen von Notifications vorhanden ist
            boolean isNotificationPermissionGranted = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

            // ab Android 12 benötigt unsere App die Schedule Exact Alarm Permission
            boolean isPermissionGranted = true;
            // Exact alarms need their own permission from API level 31 on; earlier versions count
            // as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                isPermissionGranted = ContextCompat.getSystemService(context, AlarmManager.class).canScheduleExactAlarms();
            }

            final SharedPreferences pref = context.getSharedPreferences("activity", Context.MODE_PRIVATE);
            final int requestCount = pref.getInt("prop_schedule_exact_alarm_requested", 0);
            // The dialog appears at most three times in all: with a stored count of 2 it is shown
            // and the count becomes 3, and after that it never appears again.
            if (isNotificationPermissionGranted && !isPermissionGranted && requestCount < 3) {
                new AlertDialog.Builder(new ContextThemeWrapper(context, de.lorvanix.base.R.style.AppTheme_Dialog_Alert))
                        .setPositiveButton(context.getString(de.lorvanix.base.R.string.permission_schedule_exact_alarm_btn_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                                        Uri uri = Uri.parse("package:" + context.getPackageName());
                                        intent.setData(uri);
                                        // The positive button opens the system screen for granting
                                        // exact alarms to this package.
                                        context.startActivity(intent);
                                    }
                                }).setNegativeButton(context.getString(de.lorvanix.base.R.string.permission_schedule_exact_alarm_btn_no), null)
                        .setMessage(Html.fromHtml("Bitte erlaube <b>HÖRZU</b>, auf deinen<br />Wecker zuzugreifen, damit wir dich<br />rechtzeitig an gemerkte Sendungen<br />erinnern können."))
                        .setTitle(context.getString(de.lorvanix.base.R.string.permission_schedule_exact_alarm_title))
                        .show();

                SharedPreferences prefActivity = context.getSharedPreferences("activity", Context.MODE_PRIVATE);
                // The counter goes up when the dialog is shown, whichever button is pressed later.
                prefActivity.edit().putInt("prop_schedule_exact_alarm_requested", requestCount + 1).apply();
            }
        }
    }

    public ViewGroup getRootView() {
        // The layout's root view group, looked up by id on each call.
        return findViewById(R.id.root);
    }

    @Override
    public void onPurchaseFinished(String tag, String sku, String orderId, String developerPayload, Object data) {
        // A finished purchase rebuilds an open tablet detail view so that it shows the new
        // purchase state.
        rebuildDetailView();
    }

    private void rebuildDetailView() {
        // Acts only in the tablet app with a drawer layout, when the right container already holds
        // a ProgramDetailView.
        if (Application.isTabletApp(this) && aDrawerLayout != null) {
            if (aDrawerRightContainer != null && aDrawerRightContainer.getChildCount() > 0 &&
                    aDrawerRightContainer.getChildAt(0) instanceof ProgramDetailView) {
                ProgramDetailView view = (ProgramDetailView) aDrawerRightContainer.getChildAt(0);
                if (view != null) {
                    view.forceRebuild();
                }
            }
        }
    }
}
