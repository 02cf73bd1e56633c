/*
 * Shows a publication's preview pages in a dialog. onCreateView finds the publication from the
 * "extra_publication_identifier" argument, then either shows the stored previews at once or asks
 * PublicationPreviewsStore to download them, with the loading state on meanwhile. When previews
 * are ready, obtainPreviewsCompleted fills the ViewPager through PreviewsPagerAdapter and sets up
 * the page indicator. Each page selection then goes through updateItem, which copies that
 * preview's title and description into the bottom group. The action button is set up by
 * PublicationActionButtonConfigurator; tapping it runs the button's tap callback and closes the
 * dialog, and close releases the previews store and may post a PreviewCloseEvent.
 */
package com.brisanor.android.lcmn.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.cmn.ui.CircleBar;
import com.brisanor.android.cmn.ui.dialogs.BaseDialogFragment;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.lcmn.AbstractLibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.PreviewCloseEvent;
import com.brisanor.android.lcmn.models.PublicationActionButtonConfigurator;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationPreview;
import com.brisanor.android.lcmn.models.database.PublicationPreviewsAvailability;
import com.brisanor.android.lcmn.stores.PublicationPreviewsStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.ui.adapters.PreviewsPagerAdapter;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Dialog to show publication preview.
 *
 */

public class PreviewDialogFragment extends BaseDialogFragment {

    /**
     * Page indicator: obtainPreviewsCompleted sizes it to the preview count, and updateItem moves
     * it to the current page.
     */
    private CircleBar mCircleBar;
    private RelativeLayout mPreviewDescriptionGroup;
    private TextView mDescription;
    private TextView mDescriptionTitle;
    /**
     * Button below the previews. Its click handler reads tapCallback, so updateActionButton must
     * have configured the button before the first tap.
     */
    private PriceActionButton mBaseActionButton;

    private ViewPager mPager;

    /**
     * Written and read only in setLoading, where it picks which views are shown.
     */
    private boolean mLoading;

    private ProgressBar mPreviewProgressBar;

    private TextView mErrorText;

    /**
     * Resolved from the arguments in onCreateView. It stays null when the identifier argument is
     * missing or empty, and onCreateView then takes the error path.
     */
    private Publication mPublication;
    /**
     * Only page selections matter here; they are forwarded to updateItem, and scroll callbacks do
     * nothing.
     */
    private ViewPager.OnPageChangeListener pager_onPageChangeListener
            = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * true hides the description group, the indicator and the pager and shows the progress bar;
     * false does the reverse. The null checks let this run before onCreateView has bound the
     * views.
     */
    public void setLoading(boolean isLoading) {
        mLoading = isLoading;

        if (mPreviewDescriptionGroup != null) {
            mPreviewDescriptionGroup.setVisibility(mLoading ? View.GONE : View.VISIBLE);
        }

        if (mCircleBar != null) {
            mCircleBar.setVisibility(mLoading ? View.GONE : View.VISIBLE);
        }

        if (mPager != null) {
            mPager.setVisibility(mLoading ? View.GONE : View.VISIBLE);
        }

        if (mCircleBar != null) {
            mCircleBar.setVisibility(mLoading ? View.GONE : View.VISIBLE);
        }

        if (mPreviewProgressBar != null) {
            mPreviewProgressBar.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only large layouts get a fixed pixel size from dimension resources; other layouts keep
        // the size given by the base class.
        if (getResources().getBoolean(R.bool.is_large_layout)) {
            int width = getResources().getDimensionPixelSize(R.dimen.preview_dialog_default_width);
            int height = getResources().getDimensionPixelSize(R.dimen.preview_dialog_default_height);

            setDialogSize(width, height);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Tells a library host activity that the preview is no longer shown; other hosts and a
        // detached fragment are skipped.
        if (getActivity() != null) {
            if (getActivity() instanceof AbstractLibraryActivity) {
                AbstractLibraryActivity activity =
                        (AbstractLibraryActivity) getActivity();
                activity.resetPreviewShowed();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        if (getDialog() != null) {
            //set up dialog's background drawable
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.white_dialog_background);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.preview_dialog_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        mCircleBar = (CircleBar) contentView.findViewById(R.id.preview_circle_bar);
        mPreviewDescriptionGroup = (RelativeLayout) contentView.findViewById(R.id.preview_bottom_group);

        // An absent bundle or an empty identifier leaves mPublication null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String publicationProductId = bundle.getString("extra_publication_identifier");
            if (publicationProductId != null && publicationProductId.length() > 0) {
                mPublication = LibraryCpgManager.getInstance()
                        .getEntity(PublicationStore.class)
                        .getPublicationWithProductIdentifier(publicationProductId);
            }
        }

        // On small layouts the action bar is hidden, and the content view itself also gets the
        // white background.
        if (!getResources().getBoolean(R.bool.is_large_layout)) {
            hideActionBar();
            contentView.setBackgroundResource(R.drawable.white_dialog_background);
        }

        TextView titleText = (TextView) contentView.findViewById(R.id.preview_title_text);
        if (mPublication != null) {
            titleText.setText(mPublication.getName());
        }


        mDescription = (TextView) contentView.findViewById(R.id.preview_description_text);
        mDescriptionTitle = (TextView) contentView.findViewById(R.id.preview_description_title_text);

        // The cast needs preview_item_button in the layout to be a PriceActionButton.
        mBaseActionButton = (PriceActionButton) contentView.findViewById(R.id.preview_item_button);
        mBaseActionButton.setStyle(BaseActionButton.Style.ACCENT);
        mBaseActionButton.setOnClickListener(actionButton_clickListener);

        mPager = (ViewPager) contentView.findViewById(R.id.previews_pager);
        mPager.setSelected(true);
        mPager.setOnPageChangeListener(pager_onPageChangeListener);

        mPreviewProgressBar = (ProgressBar) contentView.findViewById(R.id.preview_progress_bar);
        mErrorText = (TextView) contentView.findViewById(R.id.preview_error_text);
        mErrorText.setVisibility(View.GONE);

        // Previews already marked available are shown at once; otherwise they are downloaded first
        // and the progress bar shows meanwhile. Without a publication the error text shows.
        if (mPublication == null) {
            obtainPreviewsError();
        } else if (mPublication.getPreviewsAvailabilityEnum() == PublicationPreviewsAvailability.AVAILABLE) {
            obtainPreviewsCompleted();
        } else {
            setLoading(true);

            // The activity is passed as context. Either callback ends the loading state through
            // obtainPreviewsCompleted or obtainPreviewsError.
            PublicationPreviewsStore.getInstance().
                    obtainPreviews(mPublication,
                            new PublicationPreviewsStore.PreviewDownloaderListener() {
                                @Override
                                public void onComplete(Object o) {
                                    obtainPreviewsCompleted();
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    obtainPreviewsError();
                                }
                            }, getActivity());
        }

        // Runs on every branch, even while previews are still downloading, so the button does not
        // wait for the previews.
        updateActionButton();

        return contentView;
    }

    /**
     * All labelling and tap behaviour comes from PublicationActionButtonConfigurator. The call
     * does nothing until both the button and the publication exist.
     */
    public void updateActionButton() {
        if (mBaseActionButton != null && mPublication != null) {
            PublicationActionButtonConfigurator.configure(mBaseActionButton, mPublication);
        }
    }

    /**
     * When publication preview downloaded
     */
    protected void obtainPreviewsCompleted() {
        // Loading ends first. The previews are then read back from the store by publication, not
        // taken from the download callback's argument.
        setLoading(false);

        List<PublicationPreview> previews = PublicationPreviewsStore
                .getInstance()
                .getPreviewsViaPublication(mPublication);

        // A null or empty list leaves the pager without an adapter, so later updateItem calls
        // change nothing.
        if (previews != null && !previews.isEmpty()) {

            PreviewsPagerAdapter adapter
                    = new PreviewsPagerAdapter(previews, getActivity());
            mPager.setAdapter(adapter);

            // A freshly set adapter does not fire onPageSelected for page 0, so the first
            // description is filled in here.
            updateItem(0);

        }

        // The indicator is configured even for an empty list. With three previews it gets
        // configure(3, 0), which matches the page 0 shown above.
        if (mCircleBar != null && previews != null) {
            mCircleBar.configure(previews.size(), 0);
        }
    }

    /**
     * When error occurred on preview download
     */
    protected void obtainPreviewsError() {
        // Skipped when the fragment is detached, since the download callback can arrive late. When
        // the device is online the text says no previews are available; when it is offline it says
        // the host is unreachable.
        if (getActivity() != null) {
            setLoading(false);

            if (NetworkUtil.checkInternetConnection(getActivity(), false)) {
                mErrorText.setText(R.string.Previews_NoPreviewsAvailable_Body);
            } else {
                mErrorText.setText(R.string.NetworkManager_HostUnreachableAlert_Body);
            }
            mErrorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When page changed on viewpager
     *
     * @param position current page position
     */
    protected void updateItem(int position) {
        // Needs an adapter, and the cast relies on the pager holding the PreviewsPagerAdapter set
        // in obtainPreviewsCompleted. A null preview keeps the old text, but the indicator still
        // moves.
        if (mPager != null) {
            if (mPager.getAdapter() != null) {
                PublicationPreview preview = ((PreviewsPagerAdapter) mPager.getAdapter())
                        .getItemFromPosition(position);
                if (preview != null) {
                    mDescriptionTitle.setText(preview.getTitle());
                    mDescription.setText(preview.getDescription());
                }

                if (mCircleBar != null) {
                    mCircleBar.setSelected(position);
                }
            }
        }
    }

    /**
     * Handle action buton click
     */
    private View.OnClickListener actionButton_clickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button's tap handler runs before the dialog closes. The base-class flag
            // isPreventBackButton is set before close(true), so close runs with it set.
            mBaseActionButton.tapCallback.onTapHandler();
            isPreventBackButton = true;
            close(true);

        }
    };

    @Override
    protected void setDialogSize(int width, int height) {
        // Without a dialog the size is not applied; width and height are pixel values from
        // onStart.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    public void close(boolean shouldSendEvents) {
        // Base close runs first, then the shared previews store is released. The event is posted
        // only when requested, as on the action-button path, which passes true.
        super.close(shouldSendEvents);

        PublicationPreviewsStore.getInstance().release();
        if (shouldSendEvents) {
            EventBus.getDefault().post(new PreviewCloseEvent());
        }
    }
}
