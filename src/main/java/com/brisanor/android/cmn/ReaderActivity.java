/*
 * Loads a publication from the path in the launching intent, pages through it in a pager and
 * layers topics, categories, thumbnails and text search over it. Every navigation source ends in
 * PublicationStore.setCurrentPage, whose callback onChangeCurrentPage moves the pager and scrolls
 * any open lists. The mInvokedSelectingVia flags stop a list-driven change from being pushed into
 * the store again when the pager reports the page. Taps and zone callbacks toggle the overlay and
 * navigation bars, open media, web and attachment screens, and feed an optional analytics manager.
 * init needs the content view first; clear releases views and shared singletons.
 */
package com.brisanor.android.cmn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisanor.android.cmn.adapters.CategoriesAdapter;
import com.brisanor.android.cmn.adapters.PagesAdapter;
import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.adapters.ThumbsAdapter;
import com.brisanor.android.cmn.adapters.TopicsAdapter;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.events.SoundEvent;
import com.brisanor.android.cmn.managers.AnalyticsManager;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.managers.FileManager;
import com.brisanor.android.cmn.managers.SoundScopeManager;
import com.brisanor.android.cmn.managers.TextSearchManager;
import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.models.publication.TopicVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.stores.PublicationStore;
import com.brisanor.android.cmn.stores.ZonesStore;
import com.brisanor.android.cmn.ui.CategoriesRecyclerView;
import com.brisanor.android.cmn.ui.HorizontalItemDecoration;
import com.brisanor.android.cmn.ui.HorizontalSnappingRecyclerView;
import com.brisanor.android.cmn.ui.MViewPager;
import com.brisanor.android.cmn.ui.TextSearchView;
import com.brisanor.android.cmn.ui.ThumbsRecyclerView;
import com.brisanor.android.cmn.ui.TopicsListView;
import com.brisanor.android.cmn.ui.ViewPager;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.ui.zones.AttachedDocumentZoneView;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.cmn.ui.zones.HyperlinkZoneView;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;
import com.brisanor.android.cmn.ui.zones.PageLinkZoneView;
import com.brisanor.android.cmn.ui.zones.ScrollZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.VideoZoneView;
import com.brisanor.android.cmn.utils.DrawableUtil;
import com.brisanor.android.cmn.utils.FileUtil;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.ThemeUtil;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public abstract class ReaderActivity extends BaseAppCompatActivity
        implements ImageSequenceZoneView.OnImageSequenceListener, PublicationStore.OnPublicationListener,
        AttachedDocumentZoneView.OnAttachedDocumentListener,
        PageLinkZoneView.OnPageLinkListener, VideoZoneView.OnVideoZoneViewListener,
        MViewPager.OnViewPagerListener, HyperlinkZoneView.OnHyperLinkListener,
        ScrollZoneView.OnScrollViewElementListener, GalleryZoneView.OnInteractiveGalleryViewListener,
        TextSearchView.OnTextSearchListViewListener {
    /**
     * Extra key that obtainPublicationPath reads; a launching intent without it yields a null
     * path, which init passes on unchanged to FileManager and the managers.
     */
    private static final String EXTRA_PUBLICATION_PATH = "extra_publication_path";
    /**
     * Set by the categories and thumbs listeners just before they change the store's page;
     * pageSelected clears both together when the pager then reports that page, so the change is
     * not fed back into the store.
     */
    protected boolean mInvokedSelectingViaCategoriesListView = false;
    protected boolean mInvokedSelectingViaThumbsListView = false;
    /**
     * Same role for topic taps; it is set even when no page was found, and stays set until the
     * next pageSelected call consumes it.
     */
    private boolean mInvokedSelectingViaTopicsListView;
    private LinearLayout mHorizontalNavigationGroup;
    /**
     * Logical state flipped only by switchHorizontalNavigationVisibility; the contents button
     * shows the navigation directly without touching it, so this records the last toggle, not what
     * is on screen.
     */
    private boolean isHorizontalNavigationVisible;
    private MenuItem mTopicsMenuItem;
    private MViewPager mViewPagerView;
    private TopicsListView mTopicsListView;
    private CategoriesRecyclerView mCategories;
    private ThumbsRecyclerView mThumbs;
    private TextSearchView mTextSearchView;
    private ImageButton mCoverButton;
    private ImageButton mContentButton;
    private ImageButton mShareAppButton;
    private ZoomManager mZoomManager;
    private PublicationStore mPublicationStore;
    private FrameLayout mRootLayout = null;
    private View mEmptyCategoryView;
    /**
     * Background thread running viewPagerRunnable for a delayed pager jump; onChangeCurrentPage
     * interrupts and drops it before scheduling another, and clear does the same, so at most one
     * is referenced.
     */
    private Thread mViewPagerThread;
    private MenuItem mSearchViewMenuItem;
    private RelativeLayout mOverlay;
    private View mBottomBarFromHorizontalNavigationGroup;
    private Menu mMenu;
    private AnalyticsManager mAnalyticsManager;
    /**
     * Tapping the dimmed overlay toggles the navigation, which closes it when the last toggle
     * opened it.
     */
    private View.OnClickListener mOverlayOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchHorizontalNavigationVisibility();
        }
    };
    private SearchView mSearchView;
    /**
     * True until the first onChangeCurrentPage: that call jumps the pager at once and skips
     * analytics; init sets it back to true.
     */
    private boolean isFirstRun = true;
    private AdapterView.OnItemClickListener mTopicsListViewOnItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = parent.getItemAtPosition(position);
            TopicVO topicVO = null;
            if (item instanceof TopicVO) {
                topicVO = (TopicVO) item;
            }
            if (topicVO != null) {
                // The topic's page number is used directly as an index into the store's pages, so
                // it must lie within the page list.
                int pageIndex = topicVO.page;
                PageVO pageVO = null;
                if (mPublicationStore.isPublication()) {
                    pageVO = mPublicationStore.getPages().get(pageIndex);
                }
                // The flag is raised before setCurrentPage so the pager's following onPageSelected
                // leaves the store alone.
                mInvokedSelectingViaTopicsListView = true;
                if (pageVO != null) {
                    mPublicationStore.setCurrentPage(pageVO, pageIndex);
                }
            }
        }
    };
    private ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener
            = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swipes and programmatic pager moves both arrive here; pageSelected decides whether
            // the store must be updated.
            pageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    private HorizontalSnappingRecyclerView.OnItemSelectedListener mCategoriesListViewOnItemSelectedListener
            = new HorizontalSnappingRecyclerView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(RecyclerView.Adapter adapter, View view, int position) {
            CategoriesAdapter categoriesAdapter = (CategoriesAdapter) adapter;
            IEntry item = categoriesAdapter.getItemAtPosition(position);
            // Only CategoryVO entries navigate; any other entry type in the adapter is ignored.
            if (item instanceof CategoryVO) {
                CategoryVO categoryVO = (CategoryVO) item;
                if (categoryVO.pages != null) {
                    // Selecting a category opens its first page, so a non-null page list must also
                    // be non-empty.
                    PageVO pageVO = categoryVO.pages.get(0);
                    mInvokedSelectingViaCategoriesListView = true;
                    // The page's index is looked up with indexOf in the store's page list, which
                    // compares with equals.
                    int pageIndex = mPublicationStore.getPages().indexOf(pageVO);
                    mPublicationStore.setCurrentPage(pageVO, pageIndex);
                }
            }
        }
    };


    private HorizontalSnappingRecyclerView.OnItemSelectedListener mThumbsListViewOnItemSelectedListener
            = new HorizontalSnappingRecyclerView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(RecyclerView.Adapter adapter, View view, int position) {
            ThumbsAdapter thumbsAdapter = (ThumbsAdapter) adapter;
            // Adapter positions equal page indices because addThumbs builds the adapter from the
            // store's page list in order, so the position is passed straight to the store.
            PageVO pageVO = thumbsAdapter.getItemAtPosition(position);
            // The instanceof test also filters out a null item.
            if (pageVO instanceof PageVO) {
                mInvokedSelectingViaThumbsListView = true;
                if (mPublicationStore != null) {
                    mPublicationStore.setCurrentPage(pageVO, position);
                }
            }
        }
    };
    private View.OnClickListener mCoverImageButtonOnClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPublicationStore != null) {
                // Jumps to the first page, index 0; the page list must not be empty.
                mPublicationStore.setCurrentPage(mPublicationStore.getPages().get(0), 0);
            }
        }
    };
    private View.OnClickListener mContentsButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showHorizontalNavigation();
        }
    };
    private View.OnClickListener mShareAppButtonOnClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareApp();
        }
    };
    private Animation.AnimationListener mBottomBarFromHorizontalNavigationGroupHideAnimationListener
            = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE is set only when the slide-out ends, so the bar stays drawn during the
            // animation.
            mBottomBarFromHorizontalNavigationGroup.setVisibility(View.GONE);
        }
    };
    private Animation.AnimationListener mOverlayFadeOutAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The overlay becomes invisible only after the fade-out and visible at the start of a
            // fade-in, so it is on screen for the whole animation either way.
            mOverlay.setVisibility(View.INVISIBLE);
        }
    };
    private Animation.AnimationListener mOverlayFadeInAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mOverlay.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };
    private Animation.AnimationListener mBottomBarFromHorizontalNavigationGroupShowAnimationListener
            = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mBottomBarFromHorizontalNavigationGroup.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };
    private Animation.AnimationListener mHorizontalNavigationGroupHideAnimationListener
            = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Thumbs and categories are destroyed on every hide and rebuilt on the next show, so
            // each show starts scrolled to the current page.
            removeThumbs();
            removeCategories();
            mHorizontalNavigationGroup.setVisibility(View.GONE);
            setContentButtonHighlight(false);
        }

    };
    private Animation.AnimationListener mHorizontalNavigationGroupShowAnimationListener
            = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Rows are built at animation start, categories before thumbs, so the group already
            // holds them when it becomes visible and animates in.
            addCategories();
            addThumbs();
            mHorizontalNavigationGroup.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };
    private Animation.AnimationListener mTopicsShowAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Highlighting the topics icon and filling the list happen as the slide-in starts;
            // addTopicsList also makes the list visible.
            setMenuItemHighlight(mTopicsMenuItem, true);
            addTopicsList();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };
    private Animation.AnimationListener mTopicsHideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            setMenuItemHighlight(mTopicsMenuItem, false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Rows are dropped only after the slide-out; the adapter is kept for reuse by
            // addTopicsList.
            topicsListUncofigureData();
        }
    };
    private Runnable viewPagerRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns at once if the thread was interrupted before it started running.
            if (Thread.interrupted()) {
                return;
            }
            try {
                // Half-second delay before the jump; an interrupt during the sleep is swallowed,
                // so the jump is still posted.
                Thread.sleep(500);
            } catch (Exception e) {
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the store's position when the post runs, not when the thread started,
                    // so the pager lands on the latest page; the null check makes a post arriving
                    // after clear do nothing.
                    if (mPublicationStore != null) {
                        int pageIndex = mPublicationStore.getCurrentPagePosition();
                        setViewPagerCurrentItem(pageIndex);
                    }
                }
            });

        }
    };
    private View.OnClickListener mSearchViewOnSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSearchView != null) {
                // onQueryTextChange searches only while it is true, and hideSearch resets it.
                isSearchViewExpanded = true;
                // The search field widens to its expanded size before the result list is shown.
                updateLayoutParamsOnSearchView();
                // Restores the list scroll position from the last search held by
                // TextSearchManager.
                mTextSearchView.getListView().setSelection(TextSearchManager.getInstance()
                        .getLastSearchItemPosition());
                // When the remembered text is not empty, setting it fires onQueryTextChange, which
                // searches again because the expanded flag is already set, and submit true also
                // calls onQueryTextSubmit.
                mSearchView.setQuery(TextSearchManager.getInstance().getLastSearchString(), true);
                mTextSearchView.show();
                // The topics menu item is hidden while searching; the close listener brings it
                // back through activateTopics.
                deactivateTopics();
            }
        }
    };
    private SearchView.OnCloseListener mSearchViewOnCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            // Collapses the field, clears the expanded flag and hides the result list with
            // animation.
            hideSearch(false, true);

            // A started hide animation keeps the view visible until it ends and reports back.
            if (mTextSearchView.getVisibility() != View.VISIBLE) {
                // no hide animation is running, so handle the hide here
                onTextSearchViewHide();
            }

            // activateTopics also makes every menu item visible again, including any hidden by a
            // zoom.
            activateTopics();
            // Returning true tells SearchView the close is handled, so its own clear-and-collapse
            // step does not run.
            return true;
        }
    };
    private boolean isSearchViewExpanded;
    private SearchView.OnQueryTextListener mSearchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String queryText) {
            // Results are already shown as the user types, so submitting only hides the keyboard,
            // and only in the landscape layout.
            if (isLandscapeLayout()) {
                hideKeyboard();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String queryText) {
            // Text changes while collapsed are ignored; this covers the clearing done by
            // onActionViewCollapsed in hideSearch, which would otherwise run an empty search.
            if (isSearchViewExpanded) {
                updateLayoutParamsOnTextSearchView();
                mTextSearchView.search(queryText);
            }
            return true;
        }
    };

    public final FrameLayout getRootLayout() {
        return mRootLayout;
    }

    protected final ZoomManager getZoomManager() {
        return mZoomManager;
    }

    protected final int getHorizontalNavigationGroupVisibility() {
        // Before init the group is null and INVISIBLE is reported, matching getTopicsVisibility.
        return (mHorizontalNavigationGroup != null ? mHorizontalNavigationGroup.getVisibility() : View.INVISIBLE);
    }

    public final MViewPager getViewPager() {
        return mViewPagerView;
    }

    /**
     * Get the visibility of the topics list view
     *
     * @return One of final View.VISIBLE, View.INVISIBLE, or View.GONE
     */
    protected final int getTopicsVisibility() {
        return (mTopicsListView != null ? mTopicsListView.getVisibility() : View.INVISIBLE);
    }

    protected final PublicationStore getPublicationStore() {
        return mPublicationStore;
    }

    protected final MenuItem getTopicsMenuItem() {
        return mTopicsMenuItem;
    }

    protected final Menu getMenu() {
        return mMenu;
    }

    private boolean hasAnalyticsManager() {
        return getAnalyticsManager() != null;
    }

    private AnalyticsManager getAnalyticsManager() {
        // Created lazily from the subclass hook; when the hook returns null it is asked again on
        // every call and every log call is skipped.
        if (mAnalyticsManager == null) {
            mAnalyticsManager = instantiateAnalyticsManager();
        }
        return mAnalyticsManager;
    }


    protected AnalyticsManager instantiateAnalyticsManager() {
        // Default has no analytics; subclasses override to supply a manager.
        return null;
    }

    protected boolean isPublication() {
        // False after clear has dropped the store.
        return mPublicationStore == null ? false : mPublicationStore.isPublication();
    }

    protected final void setCurrentPage(PageVO page, int position) {
        if (mPublicationStore != null) {
            mPublicationStore.setCurrentPage(page, position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader_activity_menu, menu);
        // The menu is built separately from init, so mMenu stays null until this runs;
        // hideMenuItems and showMenuItems read it without a null check.
        mMenu = menu;
        mTopicsMenuItem = menu.findItem(R.id.action_topics);
        // Both action icons start in the normal tint.
        setMenuItemHighlight(mTopicsMenuItem, false);
        mSearchViewMenuItem = menu.findItem(R.id.action_search);
        setMenuItemHighlight(mSearchViewMenuItem, false);
        // Wires topics and search now that the menu items exist; showActionBar repeats this each
        // time the bars appear.
        refreshActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    private void refreshActionBar() {
        // Without a publication the menu items are left as inflated.
        if (mPublicationStore != null && mPublicationStore.isPublication()) {
            // The topics item is shown only when the publication has a topics list.
            if (mPublicationStore.getPublicationVO().topics == null) {
                deactivateTopics();
            } else {
                activateTopics();
            }

            if (mSearchViewMenuItem != null) {
                // The search field is taken from the menu item only when TextSearchManager reports
                // search support; otherwise the item is hidden.
                if (TextSearchManager.getInstance().isTextSearchSupported()) {
                    mSearchView = (SearchView) mSearchViewMenuItem.getActionView();
                    setupSearchView(mSearchView);
                } else {
                    mSearchViewMenuItem.setVisible(false);
                }

                if (mSearchView != null) {
                    updateLayoutParamsOnSearchView();
                    // The hint string is found by name at runtime; a missing resource makes
                    // getIdentifier return 0 and getString throw.
                    int id = getResources().getIdentifier("Reader_Search_InputPlaceholder", "string", getPackageName());
                    mSearchView.setQueryHint(getResources().getString(id));
                    // Listeners are reassigned on every refresh, replacing the earlier ones.
                    mSearchView.setOnSearchClickListener(mSearchViewOnSearchClickListener);
                    mSearchView.setOnCloseListener(mSearchViewOnCloseListener);
                    mSearchView.setOnQueryTextListener(mSearchViewOnQueryTextListener);
                    mSearchViewMenuItem.setVisible(true);
                }
            }
        }
    }

    private void setupSearchView(SearchView searchView) {
        // Walks SearchView's internal children by fixed positions: child 0 holds the search icon
        // at 1 and, at 2, a group whose child 1 contains the text field at 0 and the close icon at
        // 1. The casts depend on that layout and throw ClassCastException if it differs. It reads
        // mSearchView, which in its only call is the same object as the parameter.
        LinearLayout group = (LinearLayout) mSearchView.getChildAt(0);
        if (group != null) {
            ImageView searchIcon = (ImageView) group.getChildAt(1);
            if (searchIcon != null) {
                int id = getResources().getIdentifier("ic_search", "drawable", getPackageName());
                // The replacement icon is used only when an ic_search drawable exists, id above 0;
                // either way it gets the normal tint.
                if (id > 0) {
                    searchIcon.setImageResource(id);
                }
                setDrawableHighlight(searchIcon.getDrawable(), false);
            }
        }

        LinearLayout closeGroup = (LinearLayout) group.getChildAt(2);
        if (closeGroup != null) {
            LinearLayout closeIconGroup = (LinearLayout) closeGroup.getChildAt(1);
            if (closeIconGroup != null) {
                ImageView closeIcon = (ImageView) closeIconGroup.getChildAt(1);
                if (closeIcon != null) {
                    closeIcon.setImageResource(R.drawable.ic_search_close);
                    setDrawableHighlight(closeIcon.getDrawable(), false);
                }
            }
        }

        LinearLayout searchViewGroup = (LinearLayout) searchView.getChildAt(0);
        if (searchViewGroup != null) {
            LinearLayout searchTextGroup = (LinearLayout) searchViewGroup.getChildAt(2);
            if (searchTextGroup != null) {
                LinearLayout autoCompleteGroup = (LinearLayout) searchTextGroup.getChildAt(1);
                if (autoCompleteGroup != null) {
                    SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) autoCompleteGroup.getChildAt(0);
                    if (autoComplete != null) {
                        // The hint takes the theme's selected icon color, looked up by attribute
                        // name, and is left unchanged when the attribute is missing.
                        int id = getResources().getIdentifier("actionBarIconSelectedColor", "attr", getPackageName());
                        if (id > 0) {
                            TypedValue typedValue = ThemeUtil.getAttribute(this, id);
                            int hintColor = typedValue.data;
                            autoComplete.setHintTextColor(hintColor);
                        }
                    }
                }
            }
        }
    }

    private void setDrawableHighlight(Drawable drawable, boolean highlight) {
        if (drawable != null) {
            if (highlight) {
                // The tint comes from the theme: selected color when highlighted, normal color
                // otherwise; a null drawable is ignored.
                DrawableUtil.tintDrawable(drawable, ThemeUtil.getAttribute(this, R.attr.actionBarIconSelectedColor).data);
            } else {
                DrawableUtil.tintDrawable(drawable, ThemeUtil.getAttribute(this, R.attr.actionBarIconNormalColor).data);
            }
        }
    }

    private void deactivateTopics() {
        if (mTopicsMenuItem != null) {
            // Hiding the item and dropping its listener keeps topics unreachable during search or
            // for a publication without topics.
            mTopicsMenuItem.setVisible(false);
            mTopicsMenuItem.setOnMenuItemClickListener(null);
        }
    }

    private void activateTopics() {
        // Shows every menu item first, which also undoes hideMenuItems after a zoom, then re-arms
        // the topics item to open the list.
        showMenuItems();
        if (mTopicsMenuItem != null) {
            mTopicsMenuItem.setVisible(true);
            mTopicsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showTopics();
                    return true;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes open panels before it leaves; see decideOnTheReaderExit.
        decideOnTheReaderExit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button ends the reader the same way, zooming out first when a zoom is
                // active.
                finishReader();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    protected void finishReader() {
        // While zoomed, back and up zoom out instead of finishing; if a zoom animation is in
        // progress or there is no zoom view, the press does nothing.
        if (mZoomManager != null && mZoomManager.isZoomed()) {
            ZoomManager.IZoom zoomView = mZoomManager.getZoomView();
            if (zoomView != null && !mZoomManager.isZoomInProgress()) {
                mZoomManager.zoomOut(zoomView);
                // The status bar is hidden again after zooming out.
                WindowAppearanceUtil.hideStatusBar(this);
            }
        } else {
            // close Activity
            finish();
        }
    }

    protected final void setMenuItemHighlight(MenuItem item, boolean highlight) {
        if (item != null) {
            if (highlight) {
                DrawableUtil.tintDrawable(item.getIcon(), ThemeUtil.getAttribute(this, R.attr.actionBarIconSelectedColor).data);
            } else {
                DrawableUtil.tintDrawable(item.getIcon(), ThemeUtil.getAttribute(this, R.attr.actionBarIconNormalColor).data);
            }
        }
    }

    private void setImageButtonHighlight(ImageButton imageButton, boolean highlight) {
        if (imageButton != null) {
            int color;
            if (highlight) {
                // Bottom bar buttons use their own theme colors, separate from the action bar's.
                color = ThemeUtil.getAttribute(this, R.attr.bottomActionBarHighlightColor).data;
            } else {
                color = ThemeUtil.getAttribute(this, R.attr.bottomActionBarTextColor).data;
            }
            DrawableUtil.tintDrawable(imageButton.getDrawable(), color);
        }
    }

    /***
     * Clear reader content and listeners when destroyed
     */
    protected final void clear() {
        // The pending pager jump is stopped first; a post that still arrives later finds
        // mPublicationStore null and does nothing.
        if (mViewPagerThread != null) {
            mViewPagerThread.interrupt();
            mViewPagerThread = null;
        }

        if (mZoomManager != null) {
            mZoomManager.clear();
            mZoomManager = null;
        }

        // clear zones store
        ZonesStore.getInstance().clear();

        // Pages are removed and the adapter cleared before the pager reference is dropped.
        if (mViewPagerView != null) {
            mViewPagerView.removeAllViews();
            PagesAdapter adapter = (PagesAdapter) mViewPagerView.getAdapter();
            if (adapter != null) {
                adapter.clear();
            }
            mViewPagerView = null;
        }


        if (mPublicationStore != null) {
            mPublicationStore.clear();
            mPublicationStore = null;
        }

        // removeThumbs and removeCategories still need mHorizontalNavigationGroup, which clear
        // keeps.
        if (mThumbs != null) {
            removeThumbs();
        }

        if (mCategories != null) {
            removeCategories();
        }

        // The topics list loses its listener and rows before it is dropped.
        if (mTopicsListView != null) {
            mTopicsListView.setOnItemSelectedListener(null);
            topicsListUncofigureData();
            mTopicsListView = null;
        }

        if (mRootLayout != null) {
            // Only the reference is dropped; the view is the window's content frame.
            mRootLayout = null;
        }

        // dispose text search manager
        TextSearchManager.getInstance().onDestroy();
        // unregister
        EventBus.getDefault().unregister(this);
        // dispose music
        SoundScopeManager.getInstance().clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, which finds every view by id.
        setContentView(getContentLayoutID());

        // init with all the components
        init();
    }

    @Override
    protected void onDestroy() {
        // clear all the content
        clear();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks this as the current activity and keeps the screen on while the reader is started.
        ApplicationManager.getInstance().setCurrentActivity(this);
        ApplicationManager.getInstance().keepScreenOn(true);
        // Analytics is told of the start only when a subclass supplies a manager.
        if (hasAnalyticsManager()) {
            getAnalyticsManager().onStartActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // hide the status bar on resume unless navigation or search is shown
        boolean hideStatusBar = true;

        // Any visibility other than GONE, including INVISIBLE, keeps the status bar; so does a
        // shown search field.
        if (mHorizontalNavigationGroup != null) {
            if (mHorizontalNavigationGroup.getVisibility() == View.GONE) {
                hideStatusBar = true;
            } else {
                hideStatusBar = false;
            }
        }

        if (mSearchView != null && mSearchView.isShown()) {
            hideStatusBar = false;
        }
        if (hideStatusBar) {
            WindowAppearanceUtil.hideStatusBar(this);
        }
        // forward resume to the view pager and zoom manager
        if (mViewPagerView != null) {
            mViewPagerView.onResume();
        }

        if (mZoomManager != null) {
            mZoomManager.onResume();
        }


        // The topics icon returns to the normal tint on every resume.
        setMenuItemHighlight(mTopicsMenuItem, false);
        ApplicationManager.getInstance().activityResumed();

        // resume music
        SoundScopeManager.getInstance().onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // forward pause to the view pager and zoom manager
        if (mViewPagerView != null) {
            // Pause mirrors onResume: pager, zoom layer, application manager, then sound.
            mViewPagerView.onPause();
        }

        if (mZoomManager != null) {
            mZoomManager.onPause();
        }

        ApplicationManager.getInstance().activityPaused();

        // pause music
        SoundScopeManager.getInstance().onPause();
    }

    protected void init() {
        // Registration is guarded because init is protected and may run again, and EventBus
        // rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        ApplicationManager.getInstance().setCurrentActivity(this);

        // initialize publication store
        mPublicationStore = new PublicationStore();
        // The store reports page changes back to this activity through onChangeCurrentPage.
        mPublicationStore.setOnPublicationListener(this);
        // May be null when the intent has no extras; it is passed unchanged to FileManager,
        // TextSearchManager and ZonesStore.
        String publicationPath = obtainPublicationPath();

        // read publication vo object from the publication path
        PublicationVO publicationVO = FileManager.obtainPublicationVO(publicationPath);
        // set current publication object into publication store
        mPublicationStore.setPublicationVO(publicationVO);

        // init all manager with current publication path
        TextSearchManager.getInstance().setPublicationPath(publicationPath);
        ZonesStore.getInstance().init(publicationPath);

        mRootLayout = (FrameLayout) findViewById(android.R.id.content);

        // initialize view pager
        mViewPagerView = (MViewPager) findViewById(R.id.viewPager);
        mViewPagerView.setOnPageChangeListener(mViewPagerOnPageChangeListener);
        mViewPagerView.setOnViewPagerListener(this);
        // The pager gets pages only when the store holds a publication.
        if (mPublicationStore.isPublication()) {
            mViewPagerView.setAdapter(new PagesAdapter(this, mPublicationStore.getPages()));
        }

        // initialize list view
        // NOTE: used for displaying topic list
        mTopicsListView = (TopicsListView) findViewById(R.id.topicsListView);
        // Topics rows are filled up front only when the publication has topics; addTopicsList
        // makes the list visible, and hideTopics(true) at the end of init hides it again.
        if (mPublicationStore.isPublication()) {
            if (mPublicationStore.getPublicationVO().topics != null) {
                addTopicsList();
            }
        }
        mTopicsListView.setOnItemClickListener(mTopicsListViewOnItemClickListener);


        // The search list is found by id name at runtime rather than a generated constant.
        int textSearchViewId = getResources().getIdentifier("textSearchView", "id", getPackageName());
        mTextSearchView = (TextSearchView) findViewById(textSearchViewId);
        mTextSearchView.setPublicationStore(mPublicationStore);
        mTextSearchView.setOnTextSearchListViewListener(this);
        // Its top margin is set below the status and action bars.
        updateLayoutParamsOnTextSearchView();

        // initialize horizontal navigation wrapper
        mHorizontalNavigationGroup = (LinearLayout) findViewById(R.id.horizontalNavigationGroup);
        // Navigation starts logically closed, so the first toggle opens it.
        isHorizontalNavigationVisible = false;

        // set cover button highlight and listener
        mCoverButton = (ImageButton) findViewById(R.id.coverImageButton);
        setImageButtonHighlight(mCoverButton, false);
        mCoverButton.setOnClickListener(mCoverImageButtonOnClickListener);

        // set contents button highlight and listener
        mContentButton = (ImageButton) findViewById(R.id.contentImageButton);
        setContentButtonHighlight(false);
        mContentButton.setOnClickListener(mContentsButtonOnClickListener);

        // set share button highlight and listener
        mShareAppButton = (ImageButton) findViewById(R.id.shareAppImageButton);
        setImageButtonHighlight(mShareAppButton, false);
        mShareAppButton.setOnClickListener(mShareAppButtonOnClickListener);

        // initialize horizontal navigation bottom bar wrapper
        mBottomBarFromHorizontalNavigationGroup = findViewById(R.id.bottomBarFromHorizontalNavigationGroup);
        View bottomBarContent = mBottomBarFromHorizontalNavigationGroup.findViewById(R.id.bottomBarFromHorizontalNavigationGroupContent);
        // Lollipop and later use the drawable resource; older versions get a background built in
        // code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bottomBarContent.setBackgroundResource(R.drawable.bottom_bar_background);
        } else {
            // Layer 0: a filled rectangle in the categories background color.
            ShapeDrawable backgroundShape = new ShapeDrawable(new RectShape());
            backgroundShape.getPaint().setColor(ThemeUtil.getAttribute(this, R.attr.categoriesBackgroundColor).data);
            backgroundShape.getPaint().setStyle(Paint.Style.FILL);


            // Layer 1, drawn on top: a stroked rectangle in the thumbs stroke color, with the
            // width of stroke_width in pixels.
            ShapeDrawable borderShape = new ShapeDrawable(new RectShape());
            borderShape.getPaint().setColor(ThemeUtil.getAttribute(this, R.attr.thumbsListStrokeColor).data);
            borderShape.getPaint().setStyle(Paint.Style.STROKE);
            borderShape.getPaint().setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.stroke_width));


            Drawable[] shapesArray = new Drawable[2];
            shapesArray[0] = backgroundShape;
            shapesArray[1] = borderShape;
            LayerDrawable layerDrawable = new LayerDrawable(shapesArray);
            // setBackground exists only from Jelly Bean (API 16); earlier versions need the older
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                bottomBarContent.setBackgroundDrawable(layerDrawable);
            } else {
                bottomBarContent.setBackground(layerDrawable);
            }
        }
        updateLayoutParamsBottomBarHorizontalNavigationGroup();

        // initialize overlay
        mOverlay = (RelativeLayout) findViewById(R.id.overlay);
        // getFraction with base 1 and pbase 1 returns the resource as a plain fraction, e.g. 60%
        // gives 0.6, which becomes the overlay alpha.
        float alpha = getResources().getFraction(R.fraction.overlays_alpha, 1, 1);
        mOverlay.setAlpha(alpha);
        // The overlay starts invisible; the fade listeners switch it on and off.
        mOverlay.setOnClickListener(mOverlayOnClickListener);
        mOverlay.setVisibility(View.INVISIBLE);


        // add listener for zoom
        mZoomManager = (ZoomManager) findViewById(R.id.zoomHelperView);

        // Reset so the first page change after init jumps the pager without delay.
        isFirstRun = true;
        // hide all the UI elements
        hideSearch(true, false);
        // Everything starts hidden without animation: search, topics, then bars, overlay and
        // navigation through hideActionBar(true).
        hideTopics(true);
        hideActionBar(true);
    }

    private int getContentLayoutID() {
        return R.layout.reader_activity_layout;
    }

    private void addThumbs() {
        if (mPublicationStore != null && mPublicationStore.isPublication()) {
            // Built once per show; a non-null mThumbs means the row already exists.
            if (mPublicationStore.getPages() != null && mThumbs == null) {
                mThumbs = new ThumbsRecyclerView(this);
                // Aspect ratio of the first page that has a frame, width over height, e.g. 768 by
                // 1024 gives 0.75; 1.0 when no page has one.
                double pageAspectRatio = 1.;
                for (PageVO pageVO : mPublicationStore.getPages()) {
                    if (pageVO.getFrameVO() != null) {
                        pageAspectRatio = (double) pageVO.getFrameVO().width
                                / (double) pageVO.getFrameVO().height;
                        break;
                    }
                }
                mThumbs.setAdapter(new ThumbsAdapter(mPublicationStore.getPages(), pageAspectRatio));
                mThumbs.addItemDecoration(new HorizontalItemDecoration(this, R.drawable.thumbs_divider));
                mThumbs.setOnItemSelectedListener(mThumbsListViewOnItemSelectedListener);
                // Scrolling is posted so it runs after the new row is laid out.
                mThumbs.post(new Runnable() {
                    @Override
                    public void run() {
                        mThumbs.scrollToPosition(mPublicationStore.getCurrentPagePosition());
                    }
                });
                // Added after the categories row, since the show listener calls addCategories
                // first.
                mHorizontalNavigationGroup.addView(mThumbs);
            }
        }
    }

    private void removeThumbs() {
        // Does nothing when no thumbs row exists; otherwise the adapter and listener are detached
        // before the view leaves the group.
        if (mThumbs != null) {
            mThumbs.removeAllViewsInLayout();
            mThumbs.setAdapter(null);
            mThumbs.setOnItemSelectedListener(null);
            mHorizontalNavigationGroup.removeView(mThumbs);
            mThumbs = null;
        }
    }

    private void addTopicsList() {
        if (mPublicationStore != null && mPublicationStore.isPublication()) {
            if (mPublicationStore.getPublicationVO().topics != null) {
                // set topics layout params
                updateLayoutParamsOnTopicsList();

                // init the adapter
                TopicsAdapter ta = (TopicsAdapter) mTopicsListView.getAdapter();
                // An adapter left from earlier is reused, since topicsListUncofigureData keeps it;
                // notifyDataSetChanged rebuilds the rows that were removed.
                if (ta == null) {
                    ta = new TopicsAdapter(this, mPublicationStore.getPublicationVO().topics);
                }
                mTopicsListView.setAdapter(ta);
                ta.notifyDataSetChanged();

                // make sure the list is visible
                mTopicsListView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Margins are recomputed from the status and action bar heights under the new
        // configuration, and the keyboard is closed.
        updateLayoutParamsOnTextSearchView();
        updateLayoutParamsBottomBarHorizontalNavigationGroup();
        updateLayoutParamsOnTopicsList();
        updateLayoutParamsOnSearchView();

        hideKeyboard();

        super.onConfigurationChanged(newConfig);
    }

    private void updateLayoutParamsBottomBarHorizontalNavigationGroup() {
        if (mBottomBarFromHorizontalNavigationGroup != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBottomBarFromHorizontalNavigationGroup.getLayoutParams();
            // The bottom margin is forced to 0; the cast requires the bar's parent to be a
            // RelativeLayout.
            int newBottomMargin = 0;
            if (lp != null && lp.bottomMargin != newBottomMargin) {
                lp.setMargins(0, 0, 0, newBottomMargin);
            }
        }
    }


    private void updateLayoutParamsOnTopicsList() {
        if (mTopicsListView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTopicsListView.getLayoutParams();
            // Top margin is the status bar height plus the action bar height, e.g. 72 + 168 = 240
            // pixels; the parameters are touched only when the value changes.
            int newTopMargin = getStatusBarHeight() + getActionBarHeight();
            if (lp != null && lp.topMargin != newTopMargin) {
                lp.setMargins(0, newTopMargin, 0, 0);
            }
        }
    }

    private void updateLayoutParamsOnTextSearchView() {
        if (mTextSearchView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTextSearchView.getLayoutParams();
            int newTopMargin = getStatusBarHeight() + getActionBarHeight();
            int newBottomMargin = 0;
            if (lp != null && lp.topMargin != newTopMargin) {
                lp.setMargins(0, newTopMargin, 0, newBottomMargin);
            }
        }
    }


    private void updateLayoutParamsOnSearchView() {
        if (mSearchView != null) {
            ViewGroup.LayoutParams lp = mSearchView.getLayoutParams();
            if (lp != null) {
                // Expanded on a large layout: a fixed width from the text_search_view_width
                // dimension; collapsed: the full width.
                if (isSearchViewExpanded) {
                    if (this.isLargeLayout()) {
                        int id = getResources().getIdentifier("text_search_view_width", "dimen", getPackageName());
                        int newWidth = getResources().getDimensionPixelSize(id);
                        if (lp != null && lp.width != newWidth) {
                            lp.width = newWidth;
                        }
                    } else {
                        if (mTextSearchView != null) {
                            int id = getResources().getIdentifier("text_search_view_left_offset", "dimen", getPackageName());
                            getResources().getDimensionPixelSize(id);
                        }
                    }
                    updateLayoutParamsOnTextSearchView();
                } else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        }
    }

    private void addCategories() {
        if (mPublicationStore != null && mPublicationStore.isPublication()) {
            if (mPublicationStore.getPages() != null && mCategories == null) {
                // A publication without categories gets an empty spacer one sixth of
                // category_height tall, e.g. 120 px gives 20 px; it is added once, and mCategories
                // stays null.
                if (!mPublicationStore.getPublicationVO().isCategories()) {
                    if (mEmptyCategoryView == null) {
                        mEmptyCategoryView = new View(this);
                        int resId = getResources().getIdentifier("category_height", "dimen", getPackageName());
                        int height = getResources().getDimensionPixelSize(resId);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                height / 6);
                        mHorizontalNavigationGroup.addView(mEmptyCategoryView, params);
                    }
                } else {
                    mCategories = new CategoriesRecyclerView(this, null);
                    mCategories.setAdapter(new CategoriesAdapter(mPublicationStore.getPublicationVO().categories));
                    mCategories.setOnItemSelectedListener(mCategoriesListViewOnItemSelectedListener);
                    // Scrolls after layout to the category holding the current page.
                    mCategories.post(new Runnable() {
                        @Override
                        public void run() {
                            int position = getCategoryVOIndexViaPageVO(mPublicationStore.getCurrentPage());
                            mCategories.scrollToPosition(position);
                        }
                    });
                    mHorizontalNavigationGroup.addView(mCategories);

                }
            }
        }
    }

    private void removeCategories() {
        // Removes whichever of the two addCategories created: the list, or else the spacer.
        if (mCategories != null) {
            mCategories.removeAllViewsInLayout();
            mCategories.setAdapter(null);
            mCategories.setOnItemSelectedListener(null);
            mHorizontalNavigationGroup.removeView(mCategories);
            mCategories = null;
        } else if (mEmptyCategoryView != null) {
            mHorizontalNavigationGroup.removeView(mEmptyCategoryView);
            mEmptyCategoryView = null;
        }
    }

    private void topicsListUncofigureData() {
        // clear the list rows and hide the list
        if (mTopicsListView != null) {
            // Rows are removed and the list hidden only when it has an adapter; the adapter itself
            // is kept.
            TopicsAdapter adapter = (TopicsAdapter) mTopicsListView.getAdapter();
            if (adapter != null) {
                mTopicsListView.removeAllViewsInLayout();
                // set the list as invisible
                mTopicsListView.setVisibility(View.GONE);
            }
        }
    }

    protected String obtainPublicationPath() {
        String path = null;
        // Returns null when the intent carries no extras or no path under the key.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            path = extras.getString(EXTRA_PUBLICATION_PATH);
        }
        return path;
    }

    private void showHorizontalNavigation() {
        // Opening navigation closes topics and highlights the contents button, even when the group
        // is already showing.
        hideTopics(false);
        // NOTE: highlight content button
        setContentButtonHighlight(true);

        // No new animation starts while one is running on the group, so repeated requests during
        // the slide start nothing.
        if (mHorizontalNavigationGroup.getVisibility() != View.VISIBLE && !isAnimationRunning(mHorizontalNavigationGroup)) {
            Animation showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.horizontal_navigation_group_show_animation);
            showAnimation.setAnimationListener(mHorizontalNavigationGroupShowAnimationListener);
            mHorizontalNavigationGroup.startAnimation(showAnimation);
        }
    }

    private void hideHorizontalNavigation(boolean withoutAnimation) {
        // A hide requested while the group is still animating, for example during its show, is
        // ignored.
        if (mHorizontalNavigationGroup.getVisibility() != View.GONE && !isAnimationRunning(mHorizontalNavigationGroup)) {
            // The instant path does the hide listener's end-of-animation work inline.
            if (withoutAnimation) {
                mHorizontalNavigationGroup.setVisibility(View.GONE);
                removeThumbs();
                removeCategories();
                setContentButtonHighlight(false);
            } else {
                Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.horizontal_navigation_group_hide_animation);
                hideAnimation.setAnimationListener(mHorizontalNavigationGroupHideAnimationListener);
                mHorizontalNavigationGroup.startAnimation(hideAnimation);
            }

        }
    }

    protected final void switchHorizontalNavigationVisibility() {
        boolean visibility = false;

        // Flips the logical state: closed to open shows the navigation and action bar, open to
        // closed hides both.
        if (!isHorizontalNavigationVisible) {
            visibility = true;
        } else {
            visibility = false;
        }

        if (visibility) {
            showHorizontalNavigation();
            showActionBar();
        } else {
            hideHorizontalNavigation(false);
            hideActionBar(false);
        }

        // Topics and search are closed in both directions; search is hidden with dispatch false.
        hideTopics(false);
        hideSearch(false, false);
        // The flag is written last, after all show and hide calls.
        isHorizontalNavigationVisible = visibility;
    }

    private void setViewPagerCurrentItem(int index) {
        // false jumps straight to the page without a smooth scroll.
        mViewPagerView.setCurrentItem(index, false);
    }

    private int getCategoryVOIndexViaPageVO(PageVO pageVO) {
        // Index of the first category entry whose pages contain the page, e.g. A with pages 0 to 2
        // and B with 3 to 5 give 1 for page 4; -1 when not found or not a publication.
        // Non-category entries still count, so indices match adapter positions over the same list.
        int index = -1;
        if (!mPublicationStore.isPublication()) {
            return index;
        } else {
            ArrayList<IEntry> categories = mPublicationStore.getPublicationVO().categories;
            for (int i = 0; i < categories.size(); ++i) {
                IEntry entry = categories.get(i);
                if (entry instanceof CategoryVO) {
                    CategoryVO categoryVO = (CategoryVO) entry;
                    if (categoryVO.pages != null) {
                        int pageIndex = categoryVO.pages.indexOf(pageVO);
                        if (pageIndex != -1) {
                            index = i;
                            return index;
                        }
                    }
                }
            }
        }
        return index;
    }

    protected final void hideActionBar(boolean withoutAnimation) {
        // The status bar goes immediately, even when the rest animates.
        WindowAppearanceUtil.hideStatusBar(this);


        // The instant path hides bar and overlay at once, so the check below finds the bar gone
        // and skips its animation.
        if (withoutAnimation) {
            mBottomBarFromHorizontalNavigationGroup.setVisibility(View.GONE);
            mOverlay.setVisibility(View.INVISIBLE);
        } else {
            Animation overlayAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            overlayAnimation.setAnimationListener(mOverlayFadeOutAnimationListener);
            mOverlay.startAnimation(overlayAnimation);
        }
        hideHorizontalNavigation(withoutAnimation);

        // The animated bar hide runs only when the bar is showing and not mid-animation.
        if (mBottomBarFromHorizontalNavigationGroup.getVisibility() != View.GONE && !isAnimationRunning(mBottomBarFromHorizontalNavigationGroup)) {
            hideBottomBarFromHorizontalNavigationGroup();
        }
    }

    private void hideBottomBarFromHorizontalNavigationGroup() {
        // Reuses the navigation group's hide animation; the listener sets the bar GONE at the end.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.horizontal_navigation_group_hide_animation);
        animation.setAnimationListener(mBottomBarFromHorizontalNavigationGroupHideAnimationListener);
        mBottomBarFromHorizontalNavigationGroup.startAnimation(animation);
    }

    @Override
    public void showActionBar() {
        // Menu state and search wiring are refreshed each time the bars appear.
        refreshActionBar();

        WindowAppearanceUtil.showStatusBar(this);
        showHorizontalNavigation();

        //NOTE: make overlay visible
        Animation overlayAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        // The fade-in restarts on every call; its listener shows the overlay at the start.
        overlayAnimation.setAnimationListener(mOverlayFadeInAnimationListener);
        mOverlay.startAnimation(overlayAnimation);

        // The bottom bar slides in only when it is not already visible.
        if (mBottomBarFromHorizontalNavigationGroup.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.horizontal_navigation_group_show_animation);
            animation.setAnimationListener(mBottomBarFromHorizontalNavigationGroupShowAnimationListener);
            mBottomBarFromHorizontalNavigationGroup.startAnimation(animation);
        }
    }

    private void showTopics() {
        // Navigation and topics do not show together: navigation closes before the topics list
        // slides in.
        hideHorizontalNavigation(false);
        if (mTopicsListView.getVisibility() != View.VISIBLE && !isAnimationRunning(mTopicsListView)) {
            Animation showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.topics_show_animation);
            showAnimation.setAnimationListener(mTopicsShowAnimationListener);
            mTopicsListView.startAnimation(showAnimation);
        }
    }

    private void hideSearch(boolean withoutAnimation, boolean dispatch) {
        // The flag is cleared before collapsing, so the text cleared by collapse does not trigger
        // a search.
        isSearchViewExpanded = false;
        if (mSearchView != null) {
            mSearchView.onActionViewCollapsed();
        }

        mTextSearchView.hide(withoutAnimation, dispatch);
        // Runs with the flag already false, so the search field goes back to MATCH_PARENT.
        updateLayoutParamsOnSearchView();
    }

    private void hideTopics(boolean withoutAnimation) {
        if (mTopicsListView != null) {
            // Skipped when already GONE or animating; the animated path leaves the cleanup to the
            // hide listener.
            if (mTopicsListView.getVisibility() != View.GONE && !isAnimationRunning(mTopicsListView)) {

                if (withoutAnimation) {
                    topicsListUncofigureData();
                    mTopicsListView.setVisibility(View.GONE);
                } else {
                    Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.topics_hide_animation);
                    hideAnimation.setAnimationListener(mTopicsHideAnimationListener);
                    mTopicsListView.startAnimation(hideAnimation);
                }

            }
        }
    }

    private PageVO pageSelected(int position) {
        PageVO pageVO = null;

        // handle selection via topics list view
        if (mInvokedSelectingViaTopicsListView) {
            // The topics listener already set the store's page, so the pager's report is dropped
            // and null returned.
            mInvokedSelectingViaTopicsListView = false;
            // selection handled via topics list view item click listener
            return pageVO;
        } // handle selection via thumbs or categories list view
        else if (mInvokedSelectingViaThumbsListView || mInvokedSelectingViaCategoriesListView) {
            // Thumbs and categories flags are cleared together, whichever was set.
            mInvokedSelectingViaThumbsListView = false;
            mInvokedSelectingViaCategoriesListView = false;
            return pageVO;
        } else {
            // Only a swipe or other unflagged move reaches here and pushes the page into the
            // store; a position without a PageVO is ignored.
            pageVO = getPageVOFromPosition(position);
            if (pageVO != null) {
                mPublicationStore.setCurrentPage(pageVO, position);
            } else {
                return pageVO;
            }
        }
        return pageVO;
    }

    private PageVO pageSelected(TextSearchAdapter.TextSearchResultVO resultVO) {
        PageVO pageVO = null;
        // handle selection via text search result
        pageVO = getPageVOFromPosition(resultVO.result.page);
        if (pageVO != null) {
            // The search result is attached to the page before the store change, and its page
            // number is used as the position.
            pageVO.setTextSearchResultVO(resultVO);
            mPublicationStore.setCurrentPage(pageVO, resultVO.result.page);
        } else {
            return pageVO;
        }

        return pageVO;
    }


    private PageVO getPageVOFromPosition(int position) {
        // Reads from the pager's PagesAdapter; any item that is not a PageVO, including null,
        // gives null.
        Object item = ((PagesAdapter) mViewPagerView
                .getAdapter()).getDataFromPosition(position);
        if (item instanceof PageVO) {
            item = (PageVO) item;
        } else {
            item = null;
        }
        return (PageVO) item;
    }

    protected final void shareApp() {
        String body = getShareEmailBody();
        String title = getAppName();
        // Sharing needs both a body from the subclass and the app_name string; otherwise nothing
        // happens.
        if (body != null && title != null) {
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // The store listing link is built from the package name of the running app.
            String link = "https://play.google.com/store/apps/details?id="
                    + getPackageName();

            StringBuilder str = new StringBuilder();
            str.append("<html>");
            // Body, two line breaks, then an anchor whose text and target are both the link.
            if (body != null && body.length() > 0) {
                str.append(body);
                str.append("<br/>");
                str.append("<br/>");
            }
            str.append("<a href=\"" + link + "\">" + link + "</a>");
            str.append("</html>");
            // The HTML becomes a Spanned so the link travels as a span; it is sent as text/html
            // with the app name as subject.
            Spanned text = Html.fromHtml(str.toString());
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            intent.setType("text/html");
            // Started directly, without a chooser.
            startActivity(intent);
        }
    }

    /**
     * Subclasses supply the share text; returning null disables sharing.
     */
    protected abstract String getShareEmailBody();

    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC CALLBACK METHODS
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onPageLinkSelected(PageLinkVO pageLinkVO) {
        // The link value is both the index into the store's pages and the position passed to the
        // store, so it must be a valid page index.
        final PageVO pageVO = mPublicationStore.getPages().get(pageLinkVO.value);
        mPublicationStore.setCurrentPage(pageVO, pageLinkVO.value);
    }

    @Override
    public void onChangeCurrentPage(PageVO pageVO, final int position) {
        // stop the view pager thread if is running and is not interrupted
        if (mViewPagerThread != null && !mViewPagerThread.isInterrupted()) {
            // A pending delayed jump is cancelled, so only the newest change schedules one.
            mViewPagerThread.interrupt();
            mViewPagerThread = null;
        }
        // Computed once and captured by the posted scrolls below.
        final int categoryIndex = getCategoryVOIndexViaPageVO(pageVO);

        // First change after init: the pager jumps at once and any open lists scroll, with no
        // page-view log.
        if (isFirstRun) {
            setViewPagerCurrentItem(position);
            if (mThumbs != null) {
                mThumbs.post(new Runnable() {
                    @Override
                    public void run() {
                        mThumbs.scrollToPosition(position);
                    }
                });
            }
            if (mCategories != null) {
                mCategories.post(new Runnable() {
                    @Override
                    public void run() {
                        mCategories.scrollToPosition(categoryIndex);
                    }
                });
            }
            isFirstRun = false;
        } else {
            // Later changes: when thumbs or categories exist they scroll, and the pager follows
            // after viewPagerRunnable's delay; with neither open, the pager jumps at once. E.g.
            // tapping thumb 7 scrolls the thumbs and the categories to page 7's category, and
            // about 500 ms later the pager moves to the store's current page.
            boolean startThread = false;
            // check if the thumb list is visible
            if (mThumbs != null) {
                mThumbs.post(new Runnable() {
                    @Override
                    public void run() {
                        mThumbs.scrollToPosition(position);
                    }
                });
                startThread = true;
            }

            if (mCategories != null) {
                mCategories.post(new Runnable() {
                    @Override
                    public void run() {
                        mCategories.scrollToPosition(categoryIndex);
                    }
                });
                startThread = true;
            }


            // If an already-interrupted thread object is still referenced, the pager jumps at once
            // instead of starting a new thread.
            if (mViewPagerThread == null && startThread) {
                mViewPagerThread = new Thread(viewPagerRunnable);
                mViewPagerThread.start();
            } else {
                setViewPagerCurrentItem(position);
            }

            // Every change after the first is logged with the new position.
            logPageViewStatistic(getProductIdentifier(), getProductName(), position);
        }
    }

    private void logPageViewStatistic(String productIdentifier, String publicationName,
                                      int currentReadingPage) {
        // Each log helper needs a product identifier, a product name, its data and an analytics
        // manager; otherwise it does nothing.
        if (productIdentifier != null && publicationName != null && hasAnalyticsManager()) {
            getAnalyticsManager().logPageView(productIdentifier, publicationName, currentReadingPage,
                    getScreenOrientation());
        }
    }

    private void logImageGalleryStatistic(String productIdentifier, String publicationName,
                                          int currentReadingPage, GalleryVO galleryVO,
                                          boolean isFullScreen) {
        if (productIdentifier != null && publicationName != null && galleryVO != null
                && hasAnalyticsManager()) {
            getAnalyticsManager().logImageGalleryView(productIdentifier, publicationName,
                    currentReadingPage, galleryVO.title, isFullScreen);
        }
    }

    private void logImageSequenceStatistic(String productIdentifier,
                                           String publicationName, int currentReadingPage,
                                           ImageSequenceVO imageSequenceVO, boolean isFullScreen) {
        if (productIdentifier != null && publicationName != null && imageSequenceVO != null
                && hasAnalyticsManager()) {
            getAnalyticsManager().logImageSequenceView(productIdentifier, publicationName,
                    currentReadingPage, imageSequenceVO.title, isFullScreen);
        }
    }

    protected final void logHyperlinkStatistic(String productIdentifier, String publicationName,
                                               int currentReadingPage, HyperLinkVO hyperLinkVO) {
        if (productIdentifier != null && publicationName != null && hyperLinkVO != null
                && hasAnalyticsManager()) {
            getAnalyticsManager().logLinkInvocation(productIdentifier, publicationName,
                    currentReadingPage, hyperLinkVO.title);
        }
    }

    private void logVideoStatistic(String productIdentifier,
                                   String publicationName, int currentReadingPage,
                                   VideoVO videoVO) {
        if (productIdentifier != null && publicationName != null && videoVO != null
                && hasAnalyticsManager()) {
            getAnalyticsManager().logVideoPlay(productIdentifier, publicationName,
                    currentReadingPage, videoVO.title);
        }
    }

    private void logSoundEventStatistic(String productIdentifier,
                                        String publicationName, int currentReadingPage,
                                        SoundEvent soundEvent) {
        // Sound is logged only for events in the PLAYING state; other states are not counted.
        if (productIdentifier != null && publicationName != null && soundEvent != null
                && soundEvent.state == SoundZoneView.SoundZoneState.PLAYING
                && hasAnalyticsManager()) {
            getAnalyticsManager().logSoundPlay(productIdentifier, publicationName,
                    currentReadingPage, soundEvent.data.title);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // EVENT BUS SUBSCRIBERS METHODS
    ///////////////////////////////////////////////////////////////////////////

    public final void onEventMainThread(PageSingleTapEvent e) {
        // A single tap on a page toggles the navigation; EventBus delivers it on the main thread.
        switchHorizontalNavigationVisibility();
    }

    public final void onEventMainThread(SoundEvent e) {
        // Sound events are logged against the current page.
        logSoundEventStatistic(getProductIdentifier(), getProductName(), getCurrentReadingPage(), e);
    }

    ///////////////////////////////////////////////////////////////////////////
    // VIEW PAGER LISTENER
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onViewPagerSwitchNavigationVisibility() {
        // The pager asking for navigation toggles it the same way as a tap.
        switchHorizontalNavigationVisibility();
    }

    ///////////////////////////////////////////////////////////////////////////
    // HYPERLINK ZONE LISTENER
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onSelected(HyperLinkVO data) {
        // invoke external actions
        Intent intent;
        // check if we have external or internal url
        if (!data.target.equalsIgnoreCase("external")) {
            // Any target other than external, compared case-insensitively, opens the URL in the
            // in-app WebViewActivity; external hands it to whatever app handles ACTION_VIEW.
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", data.url);
            startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(data.url));
            startActivity(intent);
        }
        // log hyperlink statistic
        logHyperlinkStatistic(getProductIdentifier(), getProductName(),
                getCurrentReadingPage(), data);
    }

    ///////////////////////////////////////////////////////////////////////////
    // SCROLLABLE ZONE LISTENER
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onSelected(ScrollViewVO scrollViewVO) {
        // A tap on a scroll zone toggles navigation like a page tap.
        switchHorizontalNavigationVisibility();
    }


    ///////////////////////////////////////////////////////////////////////////
    // INTERACTIVE GALLERY LISTENER
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onSelected(GalleryVO data) {
        // The gallery opens full screen with its data as a parcelable, logged with isFullScreen
        // true.
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("GalleryParcelable",
                new GalleryVO.GalleryParcelable(data));
        startActivity(intent);
        // log image stats
        logImageGalleryStatistic(getProductIdentifier(),
                getProductName(), getCurrentReadingPage(), data, true);
    }

    @Override
    public final void onZoom(GalleryVO data, ZoomManager.IZoom zoomView) {
        // A non-null zoomer is taken to mean the view is zoomed, so this call zooms out; otherwise
        // menu items are hidden, the view zooms in, and the inline view is logged.
        if (zoomView.getZoomer() != null) {
            mZoomManager.zoomOut(zoomView);
        } else {
            // hide menu items
            hideMenuItems();
            // Hidden menu items come back only through showMenuItems in activateTopics.
            mZoomManager.zoomIn(zoomView);
            logImageGalleryStatistic(getProductIdentifier(),
                    getProductName(), getCurrentReadingPage(), data, false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // VIDEO LISTENER
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onSelected(VideoVO data) {
        Uri vuri = Uri.parse(data.src);
        String vhost = vuri.getHost();
        Intent intent = null;

        // Only external videos whose host contains one of the two listed video sites go to an
        // outside app; everything else, including a URI with no host, plays in VideoActivity.
        if (data.external && vhost != null
                && (vhost.indexOf("youtube.com") > -1
                || vhost.indexOf("vimeo.com") > -1)) {
            intent = new Intent(Intent.ACTION_VIEW, vuri);
        } else {
            intent = new Intent(this, VideoActivity.class);
            intent.putExtra("VideoParcelable",
                    new VideoVO.VideoVOParcelable(data));
            // The tap asked for the video, so it plays even when its autoplay is off.
            intent.putExtra("Autoplay", true);
        }
        // Logged before the activity starts.
        logVideoStatistic(getProductIdentifier(),
                getProductName(), getCurrentReadingPage(), data);
        startActivity(intent);
    }

    @Override
    public final void onZoom(VideoVO data, ZoomManager.IZoom zoomView) {
        if (zoomView.getZoomer() != null) {
            mZoomManager.zoomOut(zoomView);
        } else {
            // hide menu items
            hideMenuItems();
            mZoomManager.zoomIn(zoomView);
        }
        // Unlike the gallery and sequence zooms, this logs on zoom out as well as zoom in.
        logVideoStatistic(getProductIdentifier(),
                getProductName(), getCurrentReadingPage(), data);

    }

    ///////////////////////////////////////////////////////////////////////////
    // The Attached Document Listener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onSelected(AttachedDocumentVO attachedDocumentVO) {
        File file = new File(attachedDocumentVO.src);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Copies go to an attachments folder in the external cache, keeping the original file
            // name.
            File targetPath = new File(getExternalCacheDir(), "attachments");
            final File newFile = new File(targetPath, file.getName());
            String packageName = getApplicationContext().getPackageName();
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider.
            String authority = packageName + ".fileprovider";
            // The content URI is made for the target path before the copy starts.
            final Uri contentUri = FileProvider.getUriForFile(this, authority, newFile);
            FileUtil.copyFileAsync(file, newFile, new FileUtil.OnFileCopyListener() {
                @Override
                public void onCopyFileComplete() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
                    // Read permission on the URI is granted to the app that opens it.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        // NOTE: trying to launch external application which will handle the file
                        startActivity(intent);
                    } catch (Exception e) {
                        // NOTE: fail to launch external application, however continue
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
                        // The message is the text resource followed by the file name in single
                        // quotes, e.g. ... 'report.pdf'.
                        builder.setMessage(ResourcesUtil.getResource(ReaderActivity.this,
                                "Reader_AttachmentNoApplicationAlert_Body",
                                ResourcesUtil.Type.STRING) + " '"
                                + newFile.getName() + "'");
                        builder.setTitle(ResourcesUtil.getResId(ReaderActivity.this,
                                "Global_Alert_Error_Title",
                                ResourcesUtil.Type.STRING));
                        builder.setPositiveButton(ResourcesUtil.getResId(ReaderActivity.this,
                                "Global_Alert_OKButton_Title",
                                ResourcesUtil.Type.STRING), null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }

                @Override
                public void onCopyFileError(Exception e) {
                    // inform the user that it is not possible to obtain attachment
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
                    // A failed copy shows the same dialog as a failed launch, naming the target
                    // file.
                    builder.setMessage(ResourcesUtil.getResource(ReaderActivity.this,
                            "Reader_AttachmentNoApplicationAlert_Body",
                            ResourcesUtil.Type.STRING) + " '"
                            + newFile.getName() + "'");
                    builder.setTitle(ResourcesUtil.getResId(ReaderActivity.this,
                            "Global_Alert_Error_Title",
                            ResourcesUtil.Type.STRING));
                    builder.setPositiveButton(ResourcesUtil.getResId(ReaderActivity.this,
                            "Global_Alert_OKButton_Title",
                            ResourcesUtil.Type.STRING), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
            try {
                // NOTE: trying to launch external application which will handle the file
                startActivity(intent);
            } catch (Exception e) {
                // NOTE: fail to launch external application, however continue
                // inform the user that it is not possible to obtain attachment
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(ResourcesUtil.getResource(this,
                        "Reader_AttachmentNoApplicationAlert_Body",
                        ResourcesUtil.Type.STRING) + " '"
                        + file.getName() + "'");
                builder.setTitle(ResourcesUtil.getResId(this,
                        "Global_Alert_Error_Title",
                        ResourcesUtil.Type.STRING));
                builder.setPositiveButton(ResourcesUtil.getResId(this,
                        "Global_Alert_OKButton_Title",
                        ResourcesUtil.Type.STRING), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // IMAGE SEQUENCE LISTENER
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onSelected(ImageSequenceVO data) {
        // The image sequence opens full screen, logged with isFullScreen true.
        Intent intent = new Intent(this, ImageSequenceActivity.class);
        intent.putExtra("imageSequenceParcelable",
                new ImageSequenceVO.ImageSequenceVOParcelable(data));
        startActivity(intent);
        logImageSequenceStatistic(getProductIdentifier(),
                getProductName(), getCurrentReadingPage(), data, true);
    }

    @Override
    public final void onZoom(ImageSequenceVO data, ZoomManager.IZoom zoomView) {
        // Same zoom toggle as galleries; only zoom in is logged, as inline.
        if (zoomView.getZoomer() != null) {
            mZoomManager.zoomOut(zoomView);
        } else {
            hideMenuItems();
            mZoomManager.zoomIn(zoomView);
            logImageSequenceStatistic(getProductIdentifier(),
                    getProductName(), getCurrentReadingPage(), data, false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // TEXT SEARCH LISTENER
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onTextSearchViewHide() {
        // When search hides, navigation toggles from its logical state, e.g. the bars open if the
        // last toggle closed them.
        switchHorizontalNavigationVisibility();
    }

    @Override
    public final void onTextSearchViewShow() {
        // While results are showing, the navigation group and bottom bar slide out.
        hideHorizontalNavigation(false);
        hideBottomBarFromHorizontalNavigationGroup();
    }

    @Override
    public final void onTextSearchItemResult(TextSearchAdapter.TextSearchResultVO textSearchResultVO) {
        // The tapped row's position is saved so reopening search scrolls back to it.
        TextSearchManager.getInstance().setLastSearchItemPosition(textSearchResultVO.getItemPosition());
        // Jumps to the result's page, then toggles the navigation.
        pageSelected(textSearchResultVO);
        switchHorizontalNavigationVisibility();
    }

    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE HELPER METHODS
    ///////////////////////////////////////////////////////////////////////////

    private void decideOnTheReaderExit() {
        // check if we have topics list shown or horizontal navigation shown
        if (mTopicsListView.getVisibility() == View.VISIBLE
                || mHorizontalNavigationGroup.getVisibility() == View.VISIBLE
                || mTextSearchView.getVisibility() == View.VISIBLE
                || (mSearchView != null && mSearchView.isShown())) {
            // NOTE: hide topics list first and only then exit
            switchHorizontalNavigationVisibility();
        } else {
            // close Activity
            finishReader();
        }
    }

    protected String getScreenOrientation() {
        // Maps the configuration orientation to the label sent with page views; anything but
        // portrait or landscape is unknown.
        int orientation_id = getResources().getConfiguration().orientation;
        String orientation;
        if (orientation_id == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "portrait";
        } else if (orientation_id == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "landscape";
        } else {
            orientation = "unknown";
        }
        return orientation;
    }

    private void hideKeyboard() {
        // Only a focused view can close the keyboard; with none, nothing happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private boolean isAnimationRunning(View view) {
        // A view counts as animating while it has an animation that has not ended; views without
        // one count as idle.
        return view != null && view.getAnimation() != null && view.getAnimation().hasEnded() == false;
    }

    private int getStatusBarHeight() {
        // The status bar height is taken as the top edge of the window's visible frame.
        Rect rectgle = getWindowRectangle();
        return rectgle.top;
    }

    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize by name and converts it to pixels; 0 when the
        // attribute does not resolve.
        int id = getResources().getIdentifier("actionBarSize", "attr", getPackageName());
        if (getTheme().resolveAttribute(id, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    private boolean isLargeLayout() {
        int id = getResources().getIdentifier("is_large_layout", "bool", getPackageName());
        // A missing bool resource makes getIdentifier return 0 and getBoolean throw.
        return getResources().getBoolean(id);
    }

    private boolean isLandscapeLayout() {
        int id = getResources().getIdentifier("is_landscape_layout", "bool", getPackageName());
        return getResources().getBoolean(id);
    }

    private Rect getWindowRectangle() {
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        return rectgle;
    }

    protected String getProductIdentifier() {
        // Analytics identify the product by package name and by app_name; subclasses may override
        // both.
        return getPackageName();
    }

    protected String getProductName() {
        return getAppName();
    }

    private String getAppName() {
        String appName = null;
        // Null when the app has no app_name string, which also disables shareApp.
        int res = getResources().getIdentifier("app_name", "string", getPackageName());
        if (res > 0) {
            appName = getResources().getString(res);
        }
        return appName;
    }

    protected int getCurrentReadingPage() {
        // 0 after clear, otherwise the store's current position.
        return mPublicationStore == null ? 0 : mPublicationStore.getCurrentPagePosition();
    }

    private void hideMenuItems() {
        // Requires onCreateOptionsMenu to have run, since mMenu is read without a null check.
        for (int i = 0; i < mMenu.size(); ++i) {
            MenuItem item = mMenu.getItem(i);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    private void showMenuItems() {
        for (int i = 0; i < mMenu.size(); ++i) {
            MenuItem item = mMenu.getItem(i);
            if (item != null) {
                item.setVisible(true);
            }
        }
    }

    private void setContentButtonHighlight(boolean highlight) {
        if (mContentButton != null) {
            if (highlight) {
                // The contents button swaps between its selected and normal images, then gets the
                // matching tint.
                mContentButton.setImageResource(R.drawable.bottom_bar_contents_selected);

            } else {
                mContentButton.setImageResource(R.drawable.bottom_bar_contents);
            }
            setImageButtonHighlight(mContentButton, highlight);
        }
    }

}
