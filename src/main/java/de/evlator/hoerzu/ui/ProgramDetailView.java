/*
 * Shows the details of one broadcast: refresh fills the text sections, fact icons, link buttons
 * and an image gallery pager from a BroadcastNG, and flush empties all of them again. The
 * gallery's selected page is saved as JSON, together with the broadcast id, in private shared
 * preferences, so forceRebuild can reselect that page after reloading. Ads go into three
 * containers once per load, guarded by a flag bit: dispatchDraw or onTop sets it, and flush or
 * detaching clears it. A scroll listener slides the top ad along with gallery swipes. Orientation
 * is unlocked only while the gallery holds more than one item.
 */
package de.evlator.hoerzu.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvanix.hoerzu.R;
import de.evlator.ads.AdsExtraData;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DetailMoreEpisodesView;
import de.evlator.gong.ui.DetailRebroadcastsView;
import de.evlator.gong.ui.DetailTextView;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.hoerzu.app.AbstractHoerzuActivity;
import de.evlator.hoerzu.app.Application;
import de.evlator.hoerzu.app.ProgramDetailActivity;
import de.evlator.hoerzu.model.AppConfig;
import de.evlator.hoerzu.model.DetailGalleryAdapter;
import de.evlator.ui.IOnScrollChangeListener;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.AdHelper;
import de.evlator.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail view for a single broadcast; the base class supplies aData, aBroadcastId, update and the
 * refresh/flush cycle, and the gallery adapter calls back through the image animation listener.
 */
public class ProgramDetailView extends AbstractDetailView implements ScaleFitImageView.IOnImageAnimationListener {

    /**
     * Bit in aFlags that marks ads as loaded for the current content; updateAds returns early
     * while it is set, and flush and onDetachedFromWindow clear it so the next draw or onTop loads
     * ads again.
     */
    private static final int PFLAG_ADS_LOADED = 1;
    /**
     * Bit in aFlags set while updateAds runs inside dispatchDraw; while it is set, requestLayout
     * does nothing, so adding ad views during a draw does not schedule another layout pass.
     */
    private static final int PFLAG_SUPPRESS_REQUEST_LAYOUT = 1 << 1;

    /**
     * Name of the private preferences file; it holds one entry under PROP_GALLERY_PAGE, a JSON
     * object with "page" and "id", so only the last gallery selection of any broadcast is kept.
     */
    private static final String PREF_DETAILS = "preferences_detail";
    private static final String PROP_GALLERY_PAGE = "property_gallery_page";

    /**
     * Created lazily by the first refresh and kept for the life of the view; flush empties it but
     * never drops it.
     */
    private DetailGalleryAdapter aDetailGalleryAdapter;
    /**
     * Observer registered on the adapter by refresh at most once; flush unregisters it and sets it
     * to null so the next refresh registers a fresh one.
     */
    private DataSetObserver aDetailGalleryAdapterObserver;

    private TextView aViewActors;
    private TextView aViewDirectors;
    private ViewPagerV aViewGalleryPager;
    private View aViewGalleryPrev;
    private View aViewGalleryNext;
    private TextView aViewImageGalleryCount;
    private View viewGroupGalleryCount;
    private DetailTextView aViewDescription;
    private DetailRebroadcastsView aViewRebroadcasts;
    private DetailMoreEpisodesView aViewMoreEpisodes;
    private ViewGroup aViewImageGalleryButtonContainer;
    private DetailTitleExtraView aViewTitleExtra;
    private DetailMoreInfoView aViewMoreInfo;
    private View aViewFactsContainer;
    private ViewGroup aViewAdTop;
    private ViewGroup aViewAdDescription;
    private ViewGroup aViewAdBottom;
    private TextView aViewSeasonInfo;

    private ImageView aViewFactFsk;
    private View aViewFactDolby;
    private View aViewFactLive;
    private View aViewFactStereo;
    private View aViewFactSubtitle;
    private View aViewMoreInfoHeader;
    private View aViewDescriptionHeader;
    private View aViewDescriptionSeparator;
    private View aViewRebroadcastsHeader;
    private View aViewMoreEpisodesHeader;
    /**
     * Last values pushed into the matching text views; refresh compares each broadcast field with
     * its pin and only touches the view when the value changed.
     */
    private String aPinActors;
    private String aPinDirectors;
    private String aPinDescription;
    private String aPinSeasonInfoSeason;
    private String aPinSeasonInfoEpisode;
    private String aPinSeasonInfoEpisodeTitle;
    private int aTime;

    private int aFlags;
    private ImageView aViewRating;
    private View aViewMoreInfo2Header;
    private View aViewBtnImdb;
    private View aViewBtnWSE;
    private View aViewBtnWikipedia;

    public ProgramDetailView(Context context) {
        this(context, null);
    }

    public ProgramDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgramDetailView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Every shorter constructor chains here; only context, attrs and defStyleAttr are handed to
     * the superclass.
     */
    public ProgramDetailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The first child is stored in the inherited scroll target field.
        aViewScrollTarget = getChildAt(0);

        aViewMoreInfo = findViewById(R.id.item_more_info);
        aViewMoreInfoHeader = findViewById(R.id.item_more_info_header);
        aViewTitleExtra = findViewById(de.lorvanix.base.R.id.item_title);

        aViewImageGalleryButtonContainer = findViewById(R.id.pager_btn_container);

        // The pager is looked up by its class rather than by an id.
        aViewGalleryPager = ViewUtil.findViewByClass(this, ViewPagerV.class);
        aViewGalleryPrev = findViewById(R.id.item_image_slide_left);
        aViewGalleryNext = findViewById(R.id.item_image_slide_right);

        // On every selection the counter and arrows are refreshed first, then the page is stored
        // for the current broadcast, replacing any earlier stored page.
        aViewGalleryPager.setOnSelectionChangedListener(new ViewPagerV.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int position, boolean userScrolled) {
                updateImageGalleryCounter(position, userScrolled);

                // save current page to sharedpref.
                if (aData != null && aData.broadcast != null) {
                    saveToPref(position, aData.broadcast.id);
                }
            }
        });
        aViewGalleryPager.addOnScrollStateChangeListener(onScrollChangeListener);
        aViewGalleryPager.setNoTouchWhileScrolling(true);
        aViewImageGalleryCount = findViewById(R.id.item_gallery_2);
        viewGroupGalleryCount = findViewById(R.id.item_gallery_container);

        aViewFactsContainer = findViewById(R.id.facts_container);
        aViewActors = findViewById(R.id.item_actor);
        aViewDirectors = findViewById(R.id.item_director);
        aViewDescriptionHeader = findViewById(R.id.item_description_header);
        // The description view is only kept when it really is a DetailTextView, so
        // aViewDescription may stay null and every later use checks for that.
        final View item = findViewById(de.lorvanix.base.R.id.item_description);
        if (item instanceof DetailTextView) {
            aViewDescription = (DetailTextView)item;
        }
        aViewDescriptionSeparator = findViewById(R.id.item_description_separator);
        aViewRebroadcasts = findViewById(R.id.item_rebroadcasts);
        aViewRebroadcastsHeader = findViewById(R.id.item_rebroadcasts_header);
        aViewMoreEpisodes = findViewById(R.id.item_more_episodes);
        aViewMoreEpisodesHeader = findViewById(R.id.item_more_episodes_header);
        aViewAdTop = findViewById(R.id.ad0);
        aViewAdDescription = findViewById(R.id.ad1);
        aViewAdBottom = findViewById(R.id.ad2);
        aViewSeasonInfo = findViewById(R.id.item_season_info);

        aViewFactFsk = findViewById(R.id.broadcast_details_facts_fsk);
        aViewFactDolby = findViewById(R.id.broadcast_details_facts_is_dolby);
        aViewFactLive = findViewById(R.id.broadcast_details_facts_is_live);
        aViewFactStereo = findViewById(R.id.broadcast_details_facts_is_stereo);
        aViewFactSubtitle = findViewById(R.id.broadcast_details_facts_is_subtitle);
        aViewRating = findViewById(de.lorvanix.base.R.id.item_rating);
        aViewMoreInfo2Header = findViewById(R.id.item_more_info_2_header);
        aViewBtnImdb = findViewById(R.id.btn_imdb);
        aViewBtnWSE = findViewById(R.id.btn_wse);
        aViewBtnWikipedia = findViewById(R.id.btn_wiki);

        if (aViewDescription != null) {
            // Tapping the description toggles between collapsed and expanded; flush always
            // collapses it again.
            aViewDescription.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    aViewDescription.setCollapsed(!aViewDescription.isCollapsed());
                }
            });

            // Returning true marks the long press as handled, so lifting the finger afterwards
            // does not also fire the collapse toggle.
            aViewDescription.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }

        aViewRebroadcasts.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                aViewRebroadcasts.setCollapsed(!aViewRebroadcasts.isCollapsed());
            }
        });

        aViewMoreEpisodes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                aViewMoreEpisodes.setCollapsed(!aViewMoreEpisodes.isCollapsed());
            }
        });

        aViewGalleryPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String item = (String) aViewGalleryPager.getItemAtPosition(position);
                if (item != null && TextUtils.equals("pit://ad", item)) {
                    return;
                }

                aViewGalleryPager.scrollToNext();
            }
        });

        aViewGalleryNext.setOnClickListener(v -> aViewGalleryPager.scrollToNext());
        aViewGalleryPrev.setOnClickListener(v -> aViewGalleryPager.scrollToPrevious());

        // One listener is shared by the episodes and rebroadcasts lists; a short tap opens that
        // broadcast's details through the hosting AbstractHoerzuActivity, and long taps are left
        // unhandled.
        OnBroadcastClickListener l = new OnBroadcastClickListener() {

            @Override
            public boolean onBroadcastLongClicked(long broadcastId, BroadcastDataNG selectedBroadcast, View view) {
                return false;
            }

            @Override
            public boolean onBroadcastClicked(long broadcastId, BroadcastDataNG selectedBroadcast, View view) {
                final Context context = getContext();
                if (context instanceof AbstractHoerzuActivity) {
                    return ((AbstractHoerzuActivity)context).onShowDetails(broadcastId, -1, null, selectedBroadcast);
                }

                return false;
            }
        };

        aViewMoreEpisodes.setOnBroadcastClickListener(l);
        aViewRebroadcasts.setOnBroadcastClickListener(l);
    }

    /**
     * Builds a search link from the URL-encoded title; for one specific series title (matched
     * ignoring case) the encoded ": " and the encoded episode title are appended, so the search
     * targets the single episode.
     */
    private void onWikiClicked(BroadcastNG br) {
        if (br == null) {
            return;
        }
        String title = Helper.UrlEncode(br.title);
        String episodeTitle = null;
        if ("Tatort".equalsIgnoreCase(br.title)) {
            episodeTitle = Helper.UrlEncode(br.episodeTitle);
        }

        String url = "http://de.wikipedia.org/wiki?search=" + title +
                (!TextUtils.isEmpty(episodeTitle) ? Helper.UrlEncode(": ") + episodeTitle : "");

        // The link is opened only when the view is hosted by an AbstractEPGActivity; in any other
        // context the tap does nothing.
        if (getContext() instanceof AbstractEPGActivity) {
            ((AbstractEPGActivity)getContext()).openLinkExternal(url);
        }
    }

    /**
     * Passes imdbLink on unchanged; refresh only enables this button and sets its listener when
     * that link is non-empty.
     */
    private void onImdbClicked(BroadcastNG br) {
        if (br == null) {
            return;
        }

        String link = br.imdbLink;

        if (getContext() instanceof AbstractEPGActivity) {
            ((AbstractEPGActivity)getContext()).openLinkExternal(link);
        }
    }

    /**
     * An empty streamWSELink returns early; otherwise a fragment with campaign parameters is
     * appended before the link is opened.
     */
    private void onWSEClicked(BroadcastNG br) {
        if (br == null || TextUtils.isEmpty(br.streamWSELink)) {
            return;
        }

        String wseLink = br.streamWSELink;
        wseLink += "#utm_source=hoerzu&utm_medium=app&utm_campaign=detailspage";

        if (getContext() instanceof AbstractEPGActivity) {
            ((AbstractEPGActivity)getContext()).openLinkExternal(wseLink);
        }
    }

    /**
     * Overwrites the single stored entry, e.g. page 2 of broadcast 42 becomes {"page":2,"id":42};
     * if building the JSON fails, the key is removed instead so no partial value stays behind.
     */
    private void saveToPref(int page, long broadcastId) {
        final SharedPreferences pref = getContext().getSharedPreferences(PREF_DETAILS, Context.MODE_PRIVATE);

        JSONObject jo = new JSONObject();
        try {
            jo.put("page", page);
            jo.put("id", broadcastId);
            pref.edit().putString(PROP_GALLERY_PAGE, jo.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
            pref.edit().remove(PROP_GALLERY_PAGE).apply();
        }
    }

    /**
     * Returns the stored page only when the stored id equals the current broadcast's id and the
     * page is not negative. Example: stored {"page":2,"id":42} gives 2 while broadcast 42 is
     * shown, and -1 for any other broadcast. Unreadable JSON deletes the entry.
     */
    private int getPageFromPref() {
        final SharedPreferences pref = getContext().getSharedPreferences(PREF_DETAILS, Context.MODE_PRIVATE);
        if (pref.contains(PROP_GALLERY_PAGE)) {
            try {
                final JSONObject jo = new JSONObject(pref.getString(PROP_GALLERY_PAGE, null));
                final int page = jo.getInt("page");
                final long broadcastId = jo.getLong("id");

                if ((aData != null) && (aData.broadcast != null) && (aData.broadcast.id == broadcastId) && (page >= 0)) {
                    return page;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                pref.edit().remove(PROP_GALLERY_PAGE).apply();
            }
        }

        return -1;
    }

    /**
     * Same checks as getPageFromPref, but returns the stored id, or Long.MIN_VALUE when nothing
     * matches the current broadcast.
     */
    private long getBroadcastIdFromPref() {
        final SharedPreferences pref = getContext().getSharedPreferences(PREF_DETAILS, Context.MODE_PRIVATE);
        if (pref.contains(PROP_GALLERY_PAGE)) {
            try {
                final JSONObject jo = new JSONObject(pref.getString(PROP_GALLERY_PAGE, null));
                final int page = jo.getInt("page");
                final long broadcastId = jo.getLong("id");

                if ((aData != null) && (aData.broadcast != null) && (aData.broadcast.id == broadcastId) && (page >= 0)) {
                    return broadcastId;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                pref.edit().remove(PROP_GALLERY_PAGE).apply();
            }
        }

        return Long.MIN_VALUE;
    }

    /**
     * Same checks as getPageFromPref; on a match it also selects that page on the given pager
     * before returning it, and it returns -1 for a null pager.
     */
    private int setPageFromPref(ViewPagerV pager) {
        if (pager != null) {
            final SharedPreferences pref = getContext().getSharedPreferences(PREF_DETAILS, Context.MODE_PRIVATE);
            if (pref.contains(PROP_GALLERY_PAGE)) {
                try {
                    final JSONObject jo = new JSONObject(pref.getString(PROP_GALLERY_PAGE, null));
                    final int page = jo.getInt("page");
                    final long broadcastId = jo.getLong("id");

                    if ((aData != null) && (aData.broadcast != null) && (aData.broadcast.id == broadcastId) && (page >= 0)) {
                        pager.setSelection(page);
                        return page;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pref.edit().remove(PROP_GALLERY_PAGE).apply();
                }
            }
        }

        return -1;
    }

    /**
     * The counter reads the pager's own selection, while the position argument only drives the
     * previous-arrow logic. While the ad slot is selected, the rating and the counter group are
     * hidden.
     */
    private void updateImageGalleryCounter(int position, boolean userInteraction) {
        final int pos = aViewGalleryPager.getSelectedItemPosition();
        final int size = aViewGalleryPager.getAdapter().getCount();

        int status = View.VISIBLE;
        if ("pit://ad".equals((String) aViewGalleryPager.getSelectedItem())) {
            status = View.GONE;
        }

        if (aViewRating != null) {
            aViewRating.setVisibility(status);
        }

        if (viewGroupGalleryCount != null) {
            viewGroupGalleryCount.setVisibility(status);
        }

        // With zero or one item there is nothing to page through, so the arrow container is
        // hidden; INVISIBLE keeps its space in the layout.
        if (size <= 1) {
            aViewImageGalleryButtonContainer.setVisibility(View.INVISIBLE);
            return;
        }

        aViewImageGalleryButtonContainer.setVisibility(View.VISIBLE);

        if (aViewImageGalleryCount != null) {
            // Counts the images still ahead of the current one. Example: 5 items with position 1
            // selected gives 3, shown as "3" plus two spaces, because single digits are padded.
            final int cnt = size - (pos + 1);
            aViewImageGalleryCount.setText(Integer.toString(cnt) + (cnt < 10 ? "  " : ""));
        }
        // The first time the user reaches page 0 by their own action, forward-only looping ends,
        // so the previous arrow can appear from then on; flush turns forward-only back on.
        if ((position == 0) && userInteraction) {
            aViewGalleryPager.setLoopForwardOnly(false);
        }
        // The previous arrow stays hidden on page 0 while looping is forward-only; otherwise it
        // mirrors the next arrow's visibility.
        aViewGalleryPrev.setVisibility((position == 0) && aViewGalleryPager.isLoopForwardOnly() ? View.INVISIBLE : aViewGalleryNext.getVisibility());
    }

    /**
     * Moves the pager's children into the frame that matches the orientation; an undefined
     * orientation leaves them where they are.
     */
    protected void rearrange(Configuration config) {
        switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                moveChildren(R.id.frame_pager_portrait, R.id.frame_pager_landscape);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                moveChildren(R.id.frame_pager_landscape, R.id.frame_pager_portrait);
                break;
            default:
                break;
        }
    }

    /**
     * Moves every child from the source group to the target group, keeping their order and layout
     * params, then shows the target and hides the source. Ids of -1, a missing view or an empty
     * source do nothing, and both views are cast to ViewGroup.
     */
    protected final void moveChildren(int sourceId, int targetId) {
        if (sourceId != -1 && targetId != -1) {
            View source = findViewById(sourceId);
            if (source != null && ((ViewGroup) source).getChildCount() > 0) {
                View target = findViewById(targetId);
                if (target != null) {
                    // The count is read once before the loop because each removal shrinks the
                    // source, which is why index 0 is always taken.
                    int cnt = ((ViewGroup) source).getChildCount();

                    for (int i = 0; i < cnt; ++i) {
                        View child = ((ViewGroup) source).getChildAt(0);
                        ((ViewGroup) source).removeViewsInLayout(0, 1);
                        ((ViewGroup) target).addView(child, child.getLayoutParams());
                    }

                    target.setVisibility(View.VISIBLE);
                    source.setVisibility(View.GONE);
                    source.requestLayout();
                }
            }
        }
    }

    /**
     * Keeps the top ad view aligned with gallery swipes, so it appears to slide in and out with
     * the ad slot page.
     */
    private final IOnScrollChangeListener onScrollChangeListener = new IOnScrollChangeListener() {

        // Set to aViewAdTop when the pager reports state 2 and cleared on state 1; onScrolled
        // moves the ad only while it is set and holds a child.
        ViewGroup adContainer = null;

        @Override
        public void onScrolled(int selectedPos, int newPos, int pos, int xOffset, float fraction) {
            if (adContainer != null && adContainer.getChildCount() > 0 && aViewGalleryPager.getAdapter() instanceof DetailGalleryAdapter) {
                final DetailGalleryAdapter adapter = (DetailGalleryAdapter)aViewGalleryPager.getAdapter();
                final View adView = adContainer.getChildAt(0);
                final String fromUrl = adapter.getItem(selectedPos);
                final String toUrl = adapter.getItem(newPos);

                if (adView != null) {
                    // When swiping away from the ad slot, the ad follows the offset directly. When
                    // swiping toward it, the ad starts one view width off-screen on the side it
                    // comes from: with width 1000 an offset of 200 gives -800, and an offset of
                    // -200 gives 800.
                    if (TextUtils.equals("pit://ad", fromUrl) && toUrl != null) {
                        adView.setTranslationX(xOffset);
                    } else if (TextUtils.equals("pit://ad", toUrl) && fromUrl != null) {
                        adView.setTranslationX(xOffset > 0 ? -getWidth() + xOffset : getWidth() + xOffset);
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(int state) {
            // On state 1 the ad's translation is settled: shifted by the full width when the ad
            // slot is selected, back to 0 otherwise. The container reference is then dropped.
            if (1 == state) {
                if (aViewGalleryPager.getAdapter() instanceof DetailGalleryAdapter) {
                    String url = (String) aViewGalleryPager.getSelectedItem();

                    if (url != null && adContainer != null && adContainer.getChildCount() > 0) {
                        final View ad = adContainer.getChildAt(0);

                        if (ad != null) {
                            final boolean isAd = TextUtils.equals("pit://ad", url);

                            if (isAd) {
                                ad.setTranslationX(getWidth());
                            } else {
                                ad.setTranslationX(0);
                            }
                        }
                    }
                }

                adContainer = null;
            } else if (2 == state) {
                if (aViewGalleryPager.getAdapter() instanceof DetailGalleryAdapter) {
                    if (adContainer == null) {
                        this.adContainer = aViewAdTop;
                    }
                }
            }
        }
    };

    /**
     * Reads the stored page and id before reloading, then registers a one-shot observer that
     * reselects the page once the adapter reports new content with more than one item for the same
     * broadcast. When nothing was stored, -1 and Long.MIN_VALUE make that check fail.
     */
    public void forceRebuild() {
        final int page = getPageFromPref();
        final long id = getBroadcastIdFromPref();

        flush();
        update(getBroadcastId());

        if (aViewGalleryPager != null && aViewGalleryPager.getAdapter() != null) {
            aViewGalleryPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // The observer removes itself on its first callback, so only the first data
                    // change after the rebuild can restore the page.
                    aViewGalleryPager.getAdapter().unregisterDataSetObserver(this);

                    if (aViewGalleryPager.getAdapter().getCount() > 1) {
                        if ((aData != null) && (aData.broadcast != null) && (aData.broadcast.id == id) && (page >= 0)) {
                            aViewGalleryPager.setSelection(page);
                        }
                    }
                }

                @Override
                public void onInvalidated() {
                    // An invalidation is handled like a change, so the observer is removed in
                    // either case.
                    onChanged();
                }
            });
        }
    }

    /**
     * Passed to the gallery adapter on each refresh; it starts out true.
     */
    private boolean aShowFullDetails = true;

    /**
     * Stores the flag before calling the base update, so the refresh that update triggers already
     * uses it.
     */
    public AbstractDetailView update(long broadcastId, boolean showFullDetails) {
        aShowFullDetails = showFullDetails;

        return update(broadcastId);
    }

    /**
     * Fills every section from the broadcast. The gallery adapter and its observer are created on
     * first use, text views are only rewritten when their pinned value changed, and placeholder
     * broadcasts hide the facts, lists and link buttons.
     */
    @Override
    protected void refresh(final BroadcastNG br) {
        final boolean isPlaceholder = ProgramDetailActivity.checkBroadcastIsPlaceholder(br);

        if (aDetailGalleryAdapter == null && aViewGalleryPager != null) {
            aViewGalleryPager.setAdapter(aDetailGalleryAdapter = new DetailGalleryAdapter());
            aDetailGalleryAdapter.setOnImageAnimationListener(this);
        }

        if (aDetailGalleryAdapter != null) {
            aDetailGalleryAdapter.update(getContext(), br, aShowFullDetails);

            if (aDetailGalleryAdapterObserver == null) {
                aDetailGalleryAdapter.registerDataSetObserver(aDetailGalleryAdapterObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        // Whenever the gallery content changes, the counter is recounted and the
                        // orientation re-evaluated, because the orientation depends on the item
                        // count.
                        updateImageGalleryCounter(aViewGalleryPager.getSelectedItemPosition(), false);
                        setActivityOrientation(getOrientationByGalleryStatus());
                    }
                });
            }

            updateImageGalleryCounter(aViewGalleryPager.getSelectedItemPosition(), false);
        } else if (aViewImageGalleryButtonContainer != null) {
            aViewImageGalleryButtonContainer.setVisibility(View.INVISIBLE);
        }

        aViewTitleExtra.setBroadcast(br);

        aViewMoreInfo.setBroadcast(br);

        aViewRebroadcasts.setBroadcast(br);
        // Each header copies the visibility that setBroadcast left on its list, so an empty list
        // hides its header too.
        aViewRebroadcastsHeader.setVisibility(aViewRebroadcasts.getVisibility());
        aViewMoreEpisodes.setBroadcast(br);
        aViewMoreEpisodesHeader.setVisibility(aViewMoreEpisodes.getVisibility());

        // A null value hides the view; an empty string still counts as a value and stays visible.
        if (!TextUtils.equals(br.actors, aPinActors)) {
            aViewActors.setText(aPinActors = br.actors);
            aViewActors.setVisibility(br.actors == null ? View.GONE : View.VISIBLE);
        }

        if (!TextUtils.equals(br.director, aPinDirectors)) {
            aViewDirectors.setText(aPinDirectors = br.director);
            aViewDirectors.setVisibility(br.director == null ? View.GONE : View.VISIBLE);
        }

        // Rebuilds the season line only when any of the three parts changed. Examples: season "2",
        // episode "5", title "X" give "Staffel 2, Folge 5: X"; only title "X" gives "Folge: X";
        // season "2" with title "X" gives "Staffel 2, Folge: X". All three null hide the line.
        if (!TextUtils.equals(aPinSeasonInfoSeason, br.season) ||
            !TextUtils.equals(aPinSeasonInfoEpisode, br.episode) ||
            !TextUtils.equals(aPinSeasonInfoEpisodeTitle, br.episodeTitle)) {
            aPinSeasonInfoSeason = br.season;
            aPinSeasonInfoEpisode = br.episode;
            aPinSeasonInfoEpisodeTitle = br.episodeTitle;

            if (br.season == null && br.episode == null && br.episodeTitle == null) {
                aViewSeasonInfo.setVisibility(View.GONE);
                aViewSeasonInfo.setText(null);
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder();

                int pos = 0;

                if (br.season != null) {
                    sb.append("Staffel ").append(br.season);
                    pos = sb.length();
                }

                if (br.episode != null) {
                    if (br.season != null) {
                        sb.append(", ");
                    }

                    sb.append("Folge ").append(br.episode);
                    pos = sb.length();
                }

                if (br.episodeTitle != null) {
                    if (br.episode == null) {
                        if (br.season != null) {
                            sb.append(", ");
                        }

                        sb.append("Folge: ");

                        pos = sb.length();
                    } else if (pos > 0) {
                        sb.append(": ");
                    }

                    sb.append(br.episodeTitle);
                }

                aViewSeasonInfo.setText(sb);
                aViewSeasonInfo.setVisibility(View.VISIBLE);
            }
        }

        if (!TextUtils.equals(aPinDescription, br.description)) {
            if (aViewDescription != null) {
                aViewDescription.setText(aPinDescription = br.description);
                aViewDescription.setVisibility(br.description == null ? View.GONE : View.VISIBLE);
            }
        }
        // The description header follows the description's visibility, and the separator is shown
        // whenever the header is not GONE.
        aViewDescriptionHeader.setVisibility(aViewDescription != null ? aViewDescription.getVisibility() : View.GONE);
        aViewDescriptionSeparator.setVisibility(aViewDescriptionHeader.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);

        // Each fact icon is selected by its bits in br.flags, and the low three bits become the
        // rating level 0 to 7. Example: flags 0x4B selects subtitle and stereo and sets rating
        // level 3.
        aViewFactDolby.setSelected((br.flags & 0x30) != 0);
        aViewFactLive.setSelected((br.flags & 0x80) != 0);
        aViewFactStereo.setSelected((br.flags & 8) != 0);
        aViewFactSubtitle.setSelected((br.flags & 0x40) != 0);
        aViewFactFsk.setImageLevel(br.getFSK());
        aViewRating.setImageLevel(br.flags & 7);
        aViewRating.requestLayout();

        // The link buttons only get a listener and become enabled when their link is non-empty;
        // otherwise the listener is removed and the button is disabled. The Wikipedia button
        // always gets a listener.
        if (!TextUtils.isEmpty(br.imdbLink)) {
            aViewBtnImdb.setEnabled(true);
            aViewBtnImdb.setOnClickListener(v -> {
                if (br != null) {
                    onImdbClicked(br);
                }
            });
        } else {
            aViewBtnImdb.setOnClickListener(null);
            aViewBtnImdb.setEnabled(false);
        }

        if (!TextUtils.isEmpty(br.streamWSELink)) {
            aViewBtnWSE.setEnabled(true);
            aViewBtnWSE.setOnClickListener(v -> {
                if (br != null) {
                    onWSEClicked(br);
                }
            });
        } else {
            aViewBtnWSE.setOnClickListener(null);
            aViewBtnWSE.setEnabled(false);
        }

        aViewBtnWikipedia.setOnClickListener(v -> {
            if (br != null) {
                onWikiClicked(br);
            }
        });

        // Orientation is re-evaluated after the adapter update, because the allowed orientation
        // depends on whether the gallery has more than one item.
        setActivityOrientation(getOrientationByGalleryStatus());

        if (aViewFactsContainer != null) {
            aViewFactsContainer.setVisibility(isPlaceholder ? View.GONE : View.VISIBLE);
        }

        // Placeholder broadcasts hide the facts, more-info, rebroadcast and episode sections and
        // all link buttons. Otherwise the link buttons are shown again, including disabled ones.
        if (isPlaceholder) {
            if (aViewMoreInfoHeader != null) {
                aViewMoreInfoHeader.setVisibility(View.GONE);
            }

            if (aViewMoreInfo != null) {
                aViewMoreInfo.setVisibility(View.GONE);
            }

            aViewRebroadcasts.setVisibility(View.GONE);
            aViewRebroadcastsHeader.setVisibility(aViewRebroadcasts.getVisibility());
            aViewMoreEpisodes.setVisibility(View.GONE);
            aViewMoreEpisodesHeader.setVisibility(aViewMoreEpisodes.getVisibility());

            aViewMoreInfo2Header.setVisibility(View.GONE);
            aViewBtnImdb.setVisibility(View.GONE);
            aViewBtnWSE.setVisibility(View.GONE);
            aViewBtnWikipedia.setVisibility(View.GONE);
        } else {
            if (aViewMoreInfoHeader != null) {
                aViewMoreInfoHeader.setVisibility(aViewMoreInfo.getVisibility());
            }

            aViewMoreInfo2Header.setVisibility(View.VISIBLE);
            aViewBtnImdb.setVisibility(View.VISIBLE);
            aViewBtnWSE.setVisibility(View.VISIBLE);
            aViewBtnWikipedia.setVisibility(View.VISIBLE);
        }

        setTitle(br);
    }

    /**
     * Resets the view to its empty state: locks portrait, empties the adapter and detaches its
     * observer, collapses and clears every section, hands the ad views to AdsFactory and clears
     * the loaded-ads bit.
     */
    @Override
    protected void flush() {
        setActivityOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        if (aDetailGalleryAdapter != null) {
            aDetailGalleryAdapter.update(getContext(), null, false);
            if (aDetailGalleryAdapterObserver != null) {
                aDetailGalleryAdapter.unregisterDataSetObserver(aDetailGalleryAdapterObserver);
                aDetailGalleryAdapterObserver = null;
            }
        }

        aViewRebroadcastsHeader.setVisibility(View.GONE);
        aViewRebroadcasts.setCollapsed(true);
        aViewRebroadcasts.setBroadcast(null);

        aViewMoreEpisodesHeader.setVisibility(View.GONE);
        aViewMoreEpisodes.setCollapsed(true);
        aViewMoreEpisodes.setBroadcast(null);

        aViewActors.setVisibility(View.GONE);
        aViewActors.setText(null);
        aPinActors = null;
        aViewDirectors.setVisibility(View.GONE);
        aViewDirectors.setText(null);
        aPinDirectors = null;

        // Restores forward-only looping, so the previous arrow stays hidden on page 0 for the next
        // broadcast.
        aViewGalleryPager.setLoopForwardOnly(true);

        aViewDescriptionHeader.setVisibility(View.GONE);
        if (aViewDescription != null) {
            aViewDescription.setVisibility(View.GONE);
            aViewDescription.setCollapsed(true);
            aViewDescription.setText(null);
        }
        aViewDescriptionSeparator.setVisibility(View.GONE);

        aViewTitleExtra.setBroadcast(null);
        aViewMoreInfo.setBroadcast(null);

        if (aPinDescription != null) {
            if (aViewDescription != null) {
                aViewDescription.setVisibility(View.GONE);
                aViewDescription.setText(null);
            }
            aPinDescription = null;
        }

        if (aPinSeasonInfoSeason != null || aPinSeasonInfoEpisode != null || aPinSeasonInfoEpisodeTitle != null) {
            aViewSeasonInfo.setVisibility(View.GONE);
            aPinSeasonInfoEpisodeTitle = aPinSeasonInfoEpisode = aPinSeasonInfoSeason = null;
            aViewSeasonInfo.setText(null);
        }

        if (aTime != 0) {
            aTime = 0;
        }

        // Each container's ad is passed to AdsFactory.onStashSharedAd before clearAds removes all
        // children; in the reverse order there would be no child left to hand over.
        if (aViewAdTop.getChildCount() > 0) {
            AdsFactory.onStashSharedAd(aViewAdTop.getChildAt(0));
        }

        if (aViewAdDescription.getChildCount() > 0) {
            AdsFactory.onStashSharedAd(aViewAdDescription.getChildAt(0));
        }

        if (aViewAdBottom.getChildCount() > 0) {
            AdsFactory.onStashSharedAd(aViewAdBottom.getChildAt(0));
        }

        clearAds(true);

        aViewFactDolby.setSelected(false);
        aViewFactLive.setSelected(false);
        aViewFactStereo.setSelected(false);
        aViewFactSubtitle.setSelected(false);
        aViewRating.setImageLevel(0);
        aViewRating.requestLayout();

        if (aDetailGalleryAdapter != null) {
            aDetailGalleryAdapter.update(getContext(), null, false);
        }

        // Clearing the bit lets the next dispatchDraw or onTop load ads for the new content.
        aFlags &= ~PFLAG_ADS_LOADED;
    }

    /**
     * Loads ads if they are not loaded yet, without the in-draw layout step, and re-applies the
     * gallery-based orientation.
     */
    public void onTop() {
        updateAds(false);

        setActivityOrientation(getOrientationByGalleryStatus());
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On phones only, the frames are toggled for the new orientation and the pager's children
        // are moved into the frame that the current resources configuration calls for.
        if (!AbstractApplication.isTabletApp(getContext())) {
            arrange(newConfig.orientation);
            rearrange(getResources().getConfiguration());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!AbstractApplication.isTabletApp(getContext())) {
            arrange(getContext().getResources().getConfiguration().orientation);
            rearrange(getResources().getConfiguration());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Ads are removed without hiding their containers, and the cleared bit makes the next draw
        // after reattaching load ads again.
        clearAds(false);

        aFlags &= ~PFLAG_ADS_LOADED;
    }

    /**
     * In landscape the adapter is told to adjust view bounds, and only the landscape pager frame
     * is visible; in any other orientation only the portrait frame is visible.
     */
    private void arrange(int orientation) {
        if (aDetailGalleryAdapter != null) {
            aDetailGalleryAdapter.setAdjustViewBounds(orientation == Configuration.ORIENTATION_LANDSCAPE);
        }

        View portrait = findViewById(R.id.frame_pager_portrait);

        if (portrait != null) {
            portrait.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
        }

        View landscape = findViewById(R.id.frame_pager_landscape);

        if (landscape != null) {
            landscape.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Scrolls the inner container instead of this view; the superclass is not called, so this view
     * itself never scrolls.
     */
    @Override
    public void scrollTo(int x, int y) {
        View vg = findViewById(de.lorvanix.base.R.id.container);

        if (vg != null) {
            vg.scrollTo(x, y);
        }
    }

    @Override
    public void onImageAnimationStarted(View view) {
    }

    public void setOnBroadcastClickListener(OnBroadcastClickListener l) {
        aViewMoreEpisodes.setOnBroadcastClickListener(l);
        aViewRebroadcasts.setOnBroadcastClickListener(l);
    }

    /**
     * The sensor decides the orientation only while the gallery has more than one item; otherwise
     * the screen is locked to portrait.
     */
    public int getOrientationByGalleryStatus() {
        if (isGalleryAvailable()) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }

        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isGalleryAvailable() {
        return aDetailGalleryAdapter != null && aDetailGalleryAdapter.getCount() > 1;
    }

    /**
     * Does nothing without a current broadcast; the broadcast id goes along with the orientation
     * to ProgramDetailActivity, and any throwable from that call is printed and swallowed.
     */
    private void setActivityOrientation(final int orientation) {
        if (aData == null || aData.broadcast == null) {
            return;
        }

        try {
            if (getContext() instanceof ProgramDetailActivity) {
                ((ProgramDetailActivity)getContext()).setRequestedOrientation(aData.broadcast.id, orientation);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * True with no adapter or no items; a gallery with exactly one item is neither empty nor
     * available.
     */
    public boolean isGalleryEmpty() {
        return aDetailGalleryAdapter == null || aDetailGalleryAdapter.getCount() <= 0;
    }

    /**
     * Reloads the current broadcast only when the flag actually changes.
     */
    public void setShowFullDetails(boolean showFullDetails) {
        if (aShowFullDetails != showFullDetails) {
            aShowFullDetails = showFullDetails;

            update(aBroadcastId);
        }
    }

    /**
     * Passes the broadcast's channel id to the hosting AbstractHoerzuActivity to set the detail
     * title.
     */
    private void setTitle(final BroadcastNG br) {
        final Context context = getContext();

        if (context instanceof AbstractHoerzuActivity) {
            ((AbstractHoerzuActivity)context).setDetailTitle(br.channelId);
        }
    }

    /**
     * The first draw after a flush or attach loads the ads inside the draw, with layout requests
     * suppressed during the load.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if ((aFlags & PFLAG_ADS_LOADED) == 0) {
            updateAds(true);
        }

        super.dispatchDraw(canvas);
    }

    @Override
    public void requestLayout() {
        // While the suppression bit is set, layout requests are dropped, because updateAds
        // measures and lays out the children itself.
        if ((aFlags & PFLAG_SUPPRESS_REQUEST_LAYOUT) == 0) {
            super.requestLayout();
        }
    }

    /**
     * Removes a container's ad views and clears its tag, which tells updateAds to fill it again;
     * hiding is optional, and non-ViewGroups are ignored.
     */
    private void clearAd(View view, boolean hide) {
        if (view instanceof ViewGroup) {
            if (hide) {
                view.setVisibility(View.GONE);
            }
            view.setTag(null);
            ((ViewGroup)view).removeAllViews();
        }
    }

    /**
     * Clears all three containers and the gallery adapter's ads.
     */
    private void clearAds(boolean alsoHide) {
        clearAd(aViewAdTop, alsoHide);
        clearAd(aViewAdDescription, alsoHide);
        clearAd(aViewAdBottom, alsoHide);

        if (aDetailGalleryAdapter != null) {
            aDetailGalleryAdapter.clearAds();
        }
    }

    /**
     * Sets the loaded bit first, so a repeated or nested call returns at once. With a
     * subscription, ads are cleared and the bit stays set until flush or detach.
     */
    private void updateAds(boolean draw) {
        if ((aFlags & PFLAG_ADS_LOADED) != 0) {
            return;
        }

        aFlags |= PFLAG_ADS_LOADED;

        setWillNotDraw(true);

        if (Application.hasSubscription(getContext())) {
            clearAds(true);
            return;
        }

        if (draw) {
            aFlags |= PFLAG_SUPPRESS_REQUEST_LAYOUT;
        }

        // Ad keywords are kept as alternating key and value entries, e.g.
        // "page","detail","genre","science_fiction" for the genre "Science Fiction".
        List<String> DEFAULT = new ArrayList<>();
        DEFAULT.add("page");
        DEFAULT.add("detail");

        String pageUrl = null;
        boolean showMagentaBanner = false;

        List<String> keywordsWWA = new ArrayList<>();
        List<String> keywordsGAM = new ArrayList<>();

        if ((aData != null) && (aData.broadcast != null)) {
            // An empty genre string is treated like null.
            final String genre = (aData.broadcast.genre != null && aData.broadcast.genre.length() == 0 ? null : aData.broadcast.genre);
            final int[] genreIds = aData.broadcast.getGenreFiltered();
            String categories = null;

            // The singular names of known genres are joined with commas into one category value;
            // unknown ids are skipped, and an empty result adds no category.
            if (genreIds != null && genreIds.length > 0) {
                StringBuilder gs = new StringBuilder();
                for (int genreId : genreIds) {
                    Genre g = AbstractSession.getGenreById(genreId);

                    if (g != null) {
                        if (gs.length() > 0) {
                            gs.append(",");
                        }

                        gs.append(g.getSingularName());
                    }
                }

                if (gs.length() > 0) {
                    categories = gs.toString();
                }
            }

            if (!TextUtils.isEmpty(genre)) {
                DEFAULT.add("genre");
                DEFAULT.add(genre.replace(" ", "_").toLowerCase());
            }

            if (!TextUtils.isEmpty(categories)) {
                DEFAULT.add("category");
                DEFAULT.add(categories.replace(" ", "_").toLowerCase());
            }

            final String programTitle = aData.broadcast.getCleanTitle();
            final String episodeTitle = aData.broadcast.episodeTitle;

            // The page URL is made from the clean title and the episode title with spaces turned
            // into hyphens, followed by "bid_" and the broadcast id.
            final StringBuilder url = new StringBuilder("https://www.tvguide.example/tv-programm/");
            if (!TextUtils.isEmpty(programTitle)) {
                url.append(programTitle.replace(" ", "-")).append("/");
            }
            if (!TextUtils.isEmpty(episodeTitle)) {
                url.append(episodeTitle.replace(" ", "-")).append("/");
            }
            url.append("bid_").append(aData.broadcastId).append("/");

            pageUrl = url.toString();

            DEFAULT.add("hoerzuurl");
            DEFAULT.add("https://www.tvguide.example/tv-programm/" + "bid_" + aData.broadcastId);

            String cleanTitle = aData.broadcast.getCleanTitle();
            Channel channel = AbstractSession.getChannelById(aData.broadcast.channelId);

            List<String> magentaKeywords = ((AppConfig)AppConfig.getInstance()).getProgramTitlesMagenta();
            // The title-match flag is true when the configured title list holds the catch-all
            // entry or the clean title in lowercase.
            showMagentaBanner = magentaKeywords.contains("all programs") ||
                (!TextUtils.isEmpty(cleanTitle) && magentaKeywords.contains(cleanTitle.toLowerCase(Locale.ENGLISH)));

            keywordsWWA.add("keyword");
            keywordsWWA.add(cleanTitle);
            keywordsGAM.add("keyword");
            keywordsGAM.add(cleanTitle);

            if (channel != null) {
                keywordsWWA.add("pgname");
                keywordsWWA.add(channel.getNameClean());
                keywordsGAM.add("pgname");
                keywordsGAM.add(channel.getNameClean());
            }
        }

        // The page identifier is the hosting activity's simple class name, or "Unknown" without a
        // context.
        final String pageId = getContext() != null ? getContext().getClass().getSimpleName() : "Unknown";
        AdsExtraData.Companion.Settings settings = AdHelper.getAdsExtraDataSettings();
        settings.setPageIdentifier(pageId);
        settings.setPageUrl(pageUrl);
        settings.setKeywordsDefault(DEFAULT);
        settings.setViewType(AdsFactory.VIEW_TYPE_DETAILS);

        settings.setKeywordsWWA(keywordsWWA);
        settings.setMatchTitleWWA(showMagentaBanner);
        settings.setNeedMatchingTitle(true);
        settings.setKeywordsGAM(keywordsGAM);

        if (getContext() instanceof AbstractHoerzuActivity) {
            final AbstractHoerzuActivity activity = (AbstractHoerzuActivity)getContext();

            // On tablets the container width comes from the activity; -1 falls back to half the
            // screen width, e.g. 2000 px gives 1000.
            if (AbstractApplication.isTabletApp(getContext())) {
                settings.setContainerWidth(activity.getTabletDetailWidth());
                if (settings.getContainerWidth() == -1) {
                    settings.setContainerWidth(activity.getResources().getDisplayMetrics().widthPixels / 2);
                }
            }
        }

        final AdsExtraData extras = new AdsExtraData(settings);

        //special case for gallery view
        if (aDetailGalleryAdapter != null) {
            aDetailGalleryAdapter.setAdsExtraData(extras);
        }

        boolean needUpdate = false;

        // A container is filled only while its tag is null, and the tag is set before creating the
        // ad, so each container is filled once until clearAd resets it. Slots 0, 1 and 2 are
        // requested, and a null ad hides its container.
        if (aViewAdTop.getTag() == null) {
            aViewAdTop.setTag(this);
            View ad = AdsFactory.createView(getContext(), 0, AdsFactory.VIEW_PLACEHOLDER_TEXT | AdsFactory.VIEW_TYPE_DETAILS, null, extras);
            if (ad != null) {
                aViewAdTop.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                aViewAdTop.setVisibility(View.VISIBLE);
            } else {
                aViewAdTop.setVisibility(View.GONE);
            }
            needUpdate = true;
        }

        if (aViewAdDescription.getTag() == null) {
            aViewAdDescription.setTag(this);
            View ad = AdsFactory.createView(getContext(), 1, AdsFactory.VIEW_PLACEHOLDER_TEXT | AdsFactory.VIEW_TYPE_DETAILS, null, extras);
            if (ad != null) {
                aViewAdDescription.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                aViewAdDescription.setVisibility(View.VISIBLE);
            } else {
                aViewAdDescription.setVisibility(View.GONE);
            }
            needUpdate = true;
        }

        if (aViewAdBottom.getTag() == null) {
            aViewAdBottom.setTag(this);
            View ad = AdsFactory.createView(getContext(), 2, AdsFactory.ADS_SHARED_CONTEXT | AdsFactory.VIEW_TYPE_DETAILS, null, extras);
            if (ad != null) {
                aViewAdBottom.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                aViewAdBottom.setVisibility(View.VISIBLE);
            } else {
                aViewAdBottom.setVisibility(View.GONE);
            }
            needUpdate = true;
        }

        // When called inside a draw, requestLayout is suppressed, so the children are measured at
        // the view's exact current size and laid out directly before AdsFactory.regenerate runs.
        if (needUpdate) {
            if (draw) {
                measureChildren(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                onLayout(false, 0, 0, getWidth(), getHeight());
            }

            AdsFactory.regenerate();
        }

        // Lifts the layout suppression set at the start of an in-draw load.
        if (draw) {
            aFlags &= ~PFLAG_SUPPRESS_REQUEST_LAYOUT;
        }
    }

} // class ProgramDetailView
