/*
 * A search panel that inflates a layout holding a result list and an info text. It runs a query
 * through the shared TextSearchManager, then shows the results, a minimum-length hint or a
 * no-results message. Show and hide are ObjectAnimators that slide along X when the app's
 * "is_large_layout" bool is true and fade alpha otherwise. Their listeners route each start and
 * end into setupAnimator, which sets pose, visibility and clickability and notifies the registered
 * OnTextSearchListViewListener. The adapter is bound on the first search, and the store's pages
 * reach it whichever of store or adapter arrives last.
 */
package com.brisanor.android.cmn.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.managers.TextSearchManager;
import com.brisanor.android.cmn.stores.PublicationStore;

public class TextSearchView extends RelativeLayout {

    /**
     * Duration in milliseconds shared by the show and hide animations.
     */
    private static final int ANIM_DURATION = 300;
    /**
     * Written by makeObjectAnimator each time it builds an animation.
     */
    private AnimationType animationType = AnimationType.NONE;

    public enum AnimationState {
        HIDE_START, HIDE_END, SHOW_START, SHOW_END
    }

    public enum AnimationType {
        NONE, HIDE, SHOW
    }

    private ListView listView;
    private TextView infoTextView = null;
    /**
     * Stored by an animated hide and read at HIDE_END to decide whether onTextSearchViewHide
     * fires; an immediate hide leaves it unchanged.
     */
    private boolean dispatch;
    /**
     * Set after a too-short query found nothing; the next finished load scrolls the list to the
     * manager's stored position, which was zeroed at the same moment.
     */
    private boolean resetSelectionFlag = false;
    /**
     * True until the first show animation ends, so the minimum-characters hint appears once before
     * any search has run.
     */
    private boolean mFirstRun = true;

    private OnTextSearchListViewListener textSearchListViewListener;
    private ObjectAnimator animator;
    private PublicationStore publicationStore;

    public ListView getListView() {
        return listView;
    }

    public void setPublicationStore(PublicationStore publicationStore) {
        this.publicationStore = publicationStore;
        // Pushes pages now if the manager already has an adapter; otherwise initForSearch pushes
        // them once the adapter is bound.
        addPagesFromPublicationStoreToAdapter();
    }

    public void setOnTextSearchListViewListener(OnTextSearchListViewListener listener) {
        this.textSearchListViewListener = listener;
    }

    /**
     * Both used callbacks hand off to setupAnimator; cancel and repeat do nothing here.
     */
    private Animator.AnimatorListener show_animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            setupAnimator(TextSearchView.AnimationState.SHOW_START);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setupAnimator(TextSearchView.AnimationState.SHOW_END);
            if (mFirstRun) {
                mFirstRun = false;
                showMinimumCharsInfoMessage();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // no code
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // no code
        }
    };

    private Animator.AnimatorListener hide_animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            setupAnimator(TextSearchView.AnimationState.HIDE_START);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setupAnimator(TextSearchView.AnimationState.HIDE_END);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // no code
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // no code
        }
    };

    /**
     * Each constructor inflates the layout and finds the list and info text through init.
     */
    public TextSearchView(Context context) {
        super(context);
        init(null, 0);
    }

    public TextSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TextSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Leaves the list with no adapter, so the next search rebinds everything through
     * initForSearch; since the store is dropped too, no pages are pushed then until
     * setPublicationStore is called again.
     */
    public void clear() {
        if (textSearchListViewListener != null) {
            textSearchListViewListener = null;
        }
        if (publicationStore != null) {
            publicationStore = null;
        }
        if (listView != null) {
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
        }
    }

    /**
     * Removes the inflated children; an exception is printed, not rethrown.
     */
    public void reset() {
        try {
            removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAnimationType(AnimationType type) {
        this.animationType = type;
    }

    private AnimationType getAnimationType() {
        return animationType;
    }

    /**
     * Starts only when no animation is running and the view is not VISIBLE, so calls made while
     * any animation runs, including a hide, are ignored.
     */
    public void runShowAnimation() {
        if ((animator == null || !animator.isRunning()) && getVisibility() != View.VISIBLE) {
            animator = makeObjectAnimator(AnimationType.SHOW);
            animator.start();
        }
    }

    /**
     * Skipped while any animation runs or when the view is already INVISIBLE; a GONE view would
     * still animate out.
     */
    public void runHideAnimation() {
        if ((animator == null || !animator.isRunning()) && getVisibility() != View.INVISIBLE) {
            animator = makeObjectAnimator(AnimationType.HIDE);
            animator.start();
        }
    }

    public void show() {
        runShowAnimation();
    }

    public void hide(boolean withoutAnimation, boolean dispatch) {
        // Puts the view into the show-start pose (shifted by its width or fully transparent) and
        // then hides it at once, so no listener is told and the next show animation begins from a
        // matching pose.
        if (withoutAnimation) {
            setupAnimator(AnimationState.SHOW_START);
            setVisibility(INVISIBLE);
        } else {
            this.dispatch = dispatch;
            runHideAnimation();
        }
    }

    /**
     * Binds the adapter if needed, then hands the query to the manager; the callback picks what
     * the info text shows from the cursor and the query length.
     */
    public void search(final String query) {
        initForSearch();
        TextSearchManager.getInstance().search(query, new TextSearchManager.OnQueryListener() {
            @Override
            public void onLoadFinished(Cursor cursor) {
                if (resetSelectionFlag) {
                    resetSelectionFlag = false;
                    getListView()
                            .setSelection(
                                    TextSearchManager.getInstance().getLastSearchItemPosition());
                }

                // With rows, the info text is hidden; with a null or empty cursor, a query shorter
                // than MIN_SEARCH_CHARACTER_COUNT gets the hint, a longer one the no-results text.
                // If the minimum were 3, "ab" with no rows shows the hint and "abc" with no rows
                // shows no-results.
                if (cursor != null && cursor.getCount() > 0) {
                    hideInfoText();
                } else if (query.length() < TextSearchManager.MIN_SEARCH_CHARACTER_COUNT) {
                    showMinimumCharsInfoMessage();
                    resetSelectionFlag = true;
                    TextSearchManager.getInstance().setLastSearchItemPosition(0);
                } else {
                    // Resolved by name in the app's package at runtime, so the app must define
                    // this string; an unknown name gives id 0, on which getString throws.
                    int id = getContext().getResources().getIdentifier("Reader_Search_NoResults_Text",
                            "string", getContext().getPackageName());
                    showInfoText(getResources().getString(id));
                }
            }
        });
    }


    /**
     * attrs and defStyle are not read; the layout is inflated into this view and the two children
     * are found by ids resolved by name the same way.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        int id = getResources().getIdentifier("text_search_view_layout", "layout", getContext().getPackageName());
        inflate(getContext(), id, this);

        id = getResources().getIdentifier("textSearchListView", "id", getContext().getPackageName());
        listView = (ListView) findViewById(id);

        id = getResources().getIdentifier("textSearchInfoTextView", "id", getContext().getPackageName());
        infoTextView = (TextView) findViewById(id);
    }

    /**
     * Acts only while the list has no adapter: initialises the manager, binds its adapter and
     * click listener, then pushes pages from a store set earlier.
     */
    protected void initForSearch() {
        if (listView.getAdapter() == null) {
            // getLoaderManager gives null when the context is not a ReaderActivity.
            TextSearchManager.getInstance().init(getContext(), getLoaderManager());
            listView.setAdapter(TextSearchManager.getInstance().getAdapter());
            listView.setOnItemClickListener(onItemClickListener);
            addPagesFromPublicationStoreToAdapter();
        }
    }

    private void showInfoText(String text) {
        infoTextView.setText(text);
        infoTextView.setVisibility(VISIBLE);
    }

    private void hideInfoText() {
        if (infoTextView != null) {
            infoTextView.setVisibility(INVISIBLE);
        }
    }

    private void addPagesFromPublicationStoreToAdapter() {
        if (publicationStore != null) {
            CursorAdapter adapter = TextSearchManager.getInstance().getAdapter();
            // Only a TextSearchAdapter accepts pages; any other CursorAdapter is left alone.
            if (adapter != null && adapter instanceof TextSearchAdapter) {
                ((TextSearchAdapter) adapter).setPages(publicationStore.getPages());
            }
        }
    }

    private void showMinimumCharsInfoMessage() {
        int id = getContext().getResources().getIdentifier("Reader_Search_MinimumChars_Text",
                "string", getContext().getPackageName());
        String minCharsText = getResources().getString(id);
        // The string is a format pattern whose placeholder receives the minimum character count.
        showInfoText(String.format(minCharsText, TextSearchManager.MIN_SEARCH_CHARACTER_COUNT));
    }

    /**
     * Both start phases make the view visible at the animation's first values so no frame shows a
     * stale pose; SHOW_END enables clicks and notifies, HIDE_END hides and notifies only if
     * dispatch is set.
     */
    private void setupAnimator(AnimationState state) {
        switch (state) {
            case SHOW_START:
                if (isTabletLayout()) {
                    // The panel starts one measured width to the right; a 400px-wide panel begins
                    // at translationX 400 and slides to 0.
                    setTranslationX(getMeasuredWidth());
                } else {
                    setAlpha(0);
                }
                setVisibility(VISIBLE);
                break;
            case SHOW_END:
                setClickable(true);

                if (textSearchListViewListener != null) {
                    textSearchListViewListener.onTextSearchViewShow();
                }
                break;
            case HIDE_START:
                if (isTabletLayout()) {
                    setTranslationX(0);
                } else {
                    setAlpha(1);
                }
                setVisibility(VISIBLE);
                break;
            case HIDE_END:
                setVisibility(INVISIBLE);
                // dispatch is the argument of the hide that started this animation.
                if (dispatch && textSearchListViewListener != null) {
                    textSearchListViewListener.onTextSearchViewHide();
                }
                break;

        }
    }

    /**
     * Read on every animation, so this bool decides slide versus fade each time.
     */
    private boolean isTabletLayout(){
        int id = getResources().getIdentifier("is_large_layout", "bool", getContext().getPackageName());
        return getResources().getBoolean(id);
    }

    /**
     * Builds but does not start the animator. HIDE goes from translationX 0 to the width or alpha
     * 1 to 0, SHOW the reverse; any other type returns null, and both callers pass HIDE or SHOW.
     */
    private ObjectAnimator makeObjectAnimator(AnimationType type) {
        setAnimationType(type);
        ObjectAnimator anim = null;
        boolean isTabletLayout = isTabletLayout();

        if (type == AnimationType.HIDE) {

            if(isTabletLayout)
                anim = ObjectAnimator.ofFloat(this, "translationX", 0, getMeasuredWidth());
            else
                anim = ObjectAnimator.ofFloat(this, "alpha", 1, 0);

            anim.addListener(hide_animationListener);

        } else if (type == AnimationType.SHOW) {

            if(isTabletLayout)
                anim = ObjectAnimator.ofFloat(this, "translationX",
                        getMeasuredWidth(), 0);
            else
                anim = ObjectAnimator.ofFloat(this, "alpha", 0, 1);

            anim.addListener(show_animationListener);
        }

        if (anim != null) {
            anim.setDuration(ANIM_DURATION);
            // Motion starts slowly and speeds up toward the end.
            anim.setInterpolator(new AccelerateInterpolator());
        }

        return anim;
    }

    private LoaderManager getLoaderManager() {
        return getContext() instanceof ReaderActivity ? ((ReaderActivity) getContext()).getLoaderManager() : null;
    }

    /**
     * Only rows tagged with a TextSearchResultVO are reported; the model receives the manager's
     * last query and the clicked position before the listener gets it.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (view.getTag() != null && view.getTag() instanceof TextSearchAdapter.TextSearchResultVO) {
                TextSearchAdapter.TextSearchResultVO model = (TextSearchAdapter.TextSearchResultVO) view.getTag();
                model.setQuery(TextSearchManager.getInstance().getLastSearchString());
                model.setPosition(position);

                if (textSearchListViewListener != null) {
                    textSearchListViewListener.onTextSearchItemResult(model);
                }
            }
        }
    };

    private boolean isAnimationRunning(View view) {
        return view != null && view.getAnimation() != null && !view.getAnimation().hasEnded();
    }

    /**
     * Show fires after the show animation ends, item result on a row click, hide after an animated
     * hide requested with dispatch true.
     */
    public interface OnTextSearchListViewListener {
        public void onTextSearchViewShow();

        public void onTextSearchItemResult(TextSearchAdapter.TextSearchResultVO model);

        public void onTextSearchViewHide();
    }
}
