/*
 * Shows one publication as a cover tile, with overlays, a sandbox flag, a price action button and
 * a download progress bar. configure supplies the publication that the click handlers, updateFlag
 * and updateHighlightOverlay read without a null check, so it should run before those can fire. As
 * a download observer, the view switches the progress bar and download overlay on and off and
 * turns fractional progress into a percentage. It stops observing its PublicationDownloader when
 * detached from the window. updateLayout scales the cover bitmap to fit its ImageView and then
 * sizes and places every overlay around the scaled cover.
 */
package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.ui.TextProgressBar;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.PublicationDeleteEvent;
import com.brisanor.android.lcmn.events.PublicationPreviewEvent;
import com.brisanor.android.lcmn.events.PublicationReadEvent;
import com.brisanor.android.lcmn.models.PublicationActionButtonConfigurator;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.PublicationStore;

import de.greenrobot.event.EventBus;

public class LibraryItemView extends RelativeLayout implements PublicationDownloader.PublicationDownloadObserver {

	private ImageView mPlaceholderImage;
	private ImageView mCoverImage;
	private View mCoverImageFrame;
	private ImageView mCoverBottomShadow;
	private View mCoverHighlightOverlay;
	private ImageView mCoverTopRightShadow;
	private TextView mCoverFlagText;
	private TextView mActionTitleText;
	private TextView mTapToPreviewText;
	private LinearLayout mTitleGroup;
	private PriceActionButton mBaseActionButton;
	private TextProgressBar mActionProgressBar;
	private LinearLayout mActionGroup;
	private View mCoverDownloadOverlay;
	private View mCoverSandboxOverlay;
	private MenuItem mReadMenuItem;
	private MenuItem mDeleteMenuItem;

	private Publication mPublication;

	/**
	 * Taps on the cover, the highlight overlay or the whole view come here: a FINISHED publication
	 * posts a read event, UNPACKING, DOWNLOADING and DELETING do nothing, and every other state,
	 * such as NONE, posts a preview event.
	 */
	private View.OnClickListener actionOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPublication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
				EventBus.getDefault().post(new PublicationReadEvent(mPublication));
				
			} else if (mPublication.getDownloadStateEnum() == PublicationDownloadState.UNPACKING
					|| mPublication.getDownloadStateEnum() == PublicationDownloadState.DOWNLOADING
					|| mPublication.getDownloadStateEnum() == PublicationDownloadState.DELETING) {

			} else {
				EventBus.getDefault().post(new PublicationPreviewEvent(mPublication));
			}
		}
		
		
	};

	public void setUpdateLayoutParameters(UpdateLayoutParameters updateLayoutParameters) {
		this.updateLayoutParameters = updateLayoutParameters;
	}

	public UpdateLayoutParameters getUpdateLayoutParameters() {
		return updateLayoutParameters;
	}

	/**
	 * Only onDetachedFromWindow uses this downloader, to remove the view as an observer; it stays
	 * null until set.
	 */
	public PublicationDownloader getPublicationDownloader() {
		return publicatinoDownloader;
	}

	public void setPublicationDownloader(PublicationDownloader publicationDownloader) {
		this.publicatinoDownloader = publicationDownloader;
	}

	public ImageView getPlaceholderImage() {
		return mPlaceholderImage;
	}

	public ImageView getCoverImageView() {
		return mCoverImage;
	}

	public TextView getCoverFlagText() {
		return mCoverFlagText;
	}

	public View getCoverImageFrame() {
		return mCoverImageFrame;
	}

	public ImageView getCoverBottomShadow() {
		return mCoverBottomShadow;
	}

	public View getCoverHighlightOverlay() {
		return mCoverHighlightOverlay;
	}

	public ImageView getCoverTopRightShadow() {
		return mCoverTopRightShadow;
	}

	public TextView getActionTitleText() {
		return mActionTitleText;
	}

	public LinearLayout getTitleGroup() {
		return mTitleGroup;
	}

	public PriceActionButton getActionButton() {
		return mBaseActionButton;
	}

	public TextProgressBar getActionProgressBar() {
		return mActionProgressBar;
	}

	/**
	 * Sets the configuration for the view
	 * 
	 * @param publication
	 */
	public void configure(final Publication publication) {
		// The publication is stored first because updateActionButton and updateFlag both read
		// mPublication.
		this.mPublication = publication;
		updateActionButton();
		updateFlag();
	}

	public View getDownloadOverlay() {
		return mCoverDownloadOverlay;
	}

	public View getSandboxOverlay() {
		return mCoverSandboxOverlay;
	}

	public LinearLayout getActionGroup() {
		return mActionGroup;
	}

	/**
	 * Each constructor inflates and wires the child views through init, so all getters return
	 * views right after construction.
	 */
	public LibraryItemView(Context context) {
		super(context);
		init(null, 0);
	}

	public LibraryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public LibraryItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	@Override
	public void setDownloadStateEnabled(boolean enabled, boolean animated) {
		// The progress bar becomes INVISIBLE and keeps its layout space, while the download
		// overlay becomes GONE; the tap-to-preview text is then refreshed for the current state.
		if (enabled) {
			mActionProgressBar.setVisibility(View.VISIBLE);
			mCoverDownloadOverlay.setVisibility(View.VISIBLE);

		} else {
			mActionProgressBar.setVisibility(View.INVISIBLE);
			mCoverDownloadOverlay.setVisibility(View.GONE);
		}
		updateViewsVisibility();
	}

	@Override
	public boolean isDownloadingStateEnabled() {
		// isShown is true only while the bar and all of its ancestors are visible and attached to
		// a window, so a detached view reports false even with the bar VISIBLE.
		return mActionProgressBar.isShown();
	}

	@Override
	public void setDownloadProgress(float progress, String statusString) {
		// Negative progress is passed on as -1 against a maximum of 100 instead of being scaled;
		// otherwise 0.374 becomes round(37.4) = 37 and 0.995 becomes 100.
		if (progress < 0) {
			mActionProgressBar.updateProgress(100, -1, statusString);

		} else {
			int intProgress = Math.round(100 * progress);
			mActionProgressBar.updateProgress(100, intProgress, statusString);
		}
	}

	@Override
	public void updateActionButton() {
		// After the button is configured for the publication, the highlight overlay is brought in
		// line with the same download state.
		PublicationActionButtonConfigurator.configure(mBaseActionButton, mPublication);
		updateHighlightOverlay();
	}

	/**
	 * The tap-to-preview text shows only while the download state is NONE; nothing happens before
	 * configure or when the layout has no such view.
	 */
	public void updateViewsVisibility() {
		if (mPublication != null) {
			if (mTapToPreviewText != null) {
				PublicationDownloadState downloadState = mPublication.getDownloadStateEnum();
				mTapToPreviewText.setVisibility((downloadState == PublicationDownloadState.NONE) ? View.VISIBLE : View.GONE);
			}

		}
	}
	
	/**
	 * The visibility argument applies only to the action group; the flag and sandbox overlay
	 * follow the publication instead.
	 */
	public void setVisibilityOverlays(int visibility) {
		updateFlag();
		getActionGroup().setVisibility(visibility);
	}

	/**
	 * Updates the cover flag view
	 */
	protected void updateFlag() {
		final PublicationStore pubStore = LibraryCpgManager.getInstance().getEntity(PublicationStore.class);

		// An actual release hides both the flag and the sandbox overlay even though the text is
		// set, a sandbox publication shows both, and any other publication hides them and clears
		// the text.
		if (pubStore.isPublicationActualRelease(mPublication)) {
			getCoverFlagText().setText("Actual release");
			getCoverFlagText().setVisibility(View.GONE);
			getSandboxOverlay().setVisibility(View.GONE);
		} else {
			if (mPublication.getIsSandbox()) {
				getCoverFlagText().setText("Sandbox");
				getCoverFlagText().setVisibility(View.VISIBLE);
				getSandboxOverlay().setVisibility(View.VISIBLE);
			} else {
				getCoverFlagText().setText("");
				getCoverFlagText().setVisibility(View.GONE);
				getSandboxOverlay().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates cover image hightlight overlay
	 */
	protected void updateHighlightOverlay() {
		// INVISIBLE rather than GONE keeps the overlay's space, so layout positions do not change
		// when the download finishes.
		if (mPublication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
			getCoverHighlightOverlay().setVisibility(View.VISIBLE);
		} else {
			getCoverHighlightOverlay().setVisibility(View.INVISIBLE);
		}
	}

	protected void init(AttributeSet attrs, int defStyle) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// attachToRoot is true, so the inflated children belong to this RelativeLayout and the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.library_item_layout, this, true);

		mPlaceholderImage = (ImageView) findViewById(R.id.placeholder_image);
		mCoverImage = (ImageView) findViewById(R.id.cover_image);
		mCoverImage.setOnClickListener(actionOnClickListener);
		
		mTitleGroup = (LinearLayout) findViewById(R.id.title_group);

		mCoverImageFrame = findViewById(R.id.cover_image_frame);
		// The frame and both shadows stay hidden until updateLayout has sized them to a cover
		// bitmap.
		mCoverImageFrame.setVisibility(View.GONE);

		mCoverTopRightShadow = (ImageView) findViewById(R.id.cover_top_right_shadow_image);
		mCoverTopRightShadow.setVisibility(View.GONE);

		mCoverBottomShadow = (ImageView) findViewById(R.id.cover_bottom_shadow_image);
		mCoverBottomShadow.setVisibility(View.GONE);

		mCoverHighlightOverlay = findViewById(R.id.cover_highlight_overlay);
		mCoverHighlightOverlay.setOnClickListener(actionOnClickListener);

		setOnClickListener(actionOnClickListener);

		mCoverFlagText = (TextView) findViewById(R.id.cover_flag_text);

		mActionTitleText = (TextView) findViewById(R.id.action_title);

		// The tap-to-preview title is optional in the layout, so mTapToPreviewText may stay null.
		View tapToPreviewView = findViewById(R.id.tab_to_preview_title);
		if (tapToPreviewView != null) {
			mTapToPreviewText = (TextView) tapToPreviewView;
		}

		mBaseActionButton = (PriceActionButton) findViewById(R.id.action_button);
		// A button tap is handed to the button's own tapCallback instead of the shared action
		// listener.
		mBaseActionButton.setOnClickListener(actionButton_clickListener);
		
		mActionProgressBar = (TextProgressBar) findViewById(R.id.action_progress_bar);
		mCoverDownloadOverlay = findViewById(R.id.cover_download_overlay);
		mCoverSandboxOverlay = findViewById(R.id.cover_sandbox_overlay);

		mActionGroup = (LinearLayout) findViewById(R.id.action_group);

		// This must come after the progress bar and download overlay are found; mPublication is
		// still null here, so the visibility refresh does nothing.
		setDownloadStateEnabled(false, false);
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		inflateContextMenu(mPublication, menu);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (publicatinoDownloader != null) {
			// The downloader stops notifying a view that is no longer on screen.
			publicatinoDownloader.removeDownloadObserver(this);
		}
	}

	protected void inflateContextMenu(final Publication publication, ContextMenu menu) {
		// Only finished publications get a menu; it is inflated with the current activity's
		// MenuInflater from ApplicationManager.
		if (publication != null && publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
			MenuInflater menuInflater = ApplicationManager.getInstance().getCurrentActivity().getMenuInflater();

			menuInflater.inflate(R.menu.library_item_context_menu, menu);

			mReadMenuItem = menu.findItem(R.id.read);
			mReadMenuItem.setOnMenuItemClickListener(readMenuItem_onMenuItemClickListener);

			mDeleteMenuItem = menu.findItem(R.id.delete);
			mDeleteMenuItem.setOnMenuItemClickListener(deleteMenuItem_onMenuItemClickListener);
		}
	}

	private MenuItem.OnMenuItemClickListener readMenuItem_onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			EventBus.getDefault().post(new PublicationReadEvent(mPublication));
			// Returning true marks the menu click as handled.
			return true;
		}
	};

	private MenuItem.OnMenuItemClickListener deleteMenuItem_onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			EventBus.getDefault().post(new PublicationDeleteEvent(mPublication));
			return true;
		}
	};

	private View.OnClickListener actionButton_clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mBaseActionButton.tapCallback.onTapHandler();
		}

	};

	/**
	 * Holds the values last computed by updateLayout; null until updateLayout runs.
	 */
	private UpdateLayoutParameters updateLayoutParameters;

	private PublicationDownloader publicatinoDownloader;

	/**
	 * paddingTop and paddingLeft give the offset of the scaled cover inside the image view, and
	 * scaleWidht and scaleHeight give its size in pixels.
	 */
	public static class UpdateLayoutParameters {
		public int paddingTop;
		public int paddingLeft;
		public int scaleWidht;
		public int scaleHeight;

		public UpdateLayoutParameters(int pTop, int pLeft, int sWidth, int sHeight) {
			paddingTop = pTop;
			paddingLeft = pLeft;
			scaleWidht = sWidth;
			scaleHeight = sHeight;
		}

	}

	/**
	 * The bitmap is fitted inside the measured view with the smaller of the two scales, which
	 * keeps its aspect ratio. The cover sits at the bottom, since paddingTop takes all the spare
	 * height, and is centred across. Example: bitmap 200x300 in a 150x300 view gives scales 0.75
	 * and 1.0, so scale 0.75, size 150x225, paddingTop 75 and paddingLeft 0. An unmeasured 0x0
	 * view makes both scales fall back to 1, which gives a paddingTop of -h.
	 */
	private UpdateLayoutParameters calculateUpdateLayoutParameters(Bitmap bitmap, ImageView imageView) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		int ivWidth = imageView.getMeasuredWidth();
		int ivHeight = imageView.getMeasuredHeight();

		float widthScale = ivWidth / (float) w;
		float heightScale = ivHeight / (float) h;

		if (widthScale <= 0) {
			widthScale = 1.0f;
		}
		if (heightScale <= 0) {
			heightScale = 1.0f;
		}

		final float scale = Math.min(widthScale, heightScale);
		int scaleWidth = (int) (w * scale + 0.5f);
		int scaleHeight = (int) (h * scale + 0.5f);

		int paddingTop = ivHeight - scaleHeight;
		int paddingLeft = (ivWidth - scaleWidth) / 2;

		return new UpdateLayoutParameters(paddingTop, paddingLeft, scaleWidth, scaleHeight);

	}

	public void updateLayout(Bitmap bitmap, android.widget.ImageView imageView, boolean isLargeLayout) {

		// The parameters are stored so that getUpdateLayoutParameters returns what this call used.
		setUpdateLayoutParameters(calculateUpdateLayoutParameters(bitmap, imageView));

		int paddingTop = getUpdateLayoutParameters().paddingTop;
		int paddingLeft = getUpdateLayoutParameters().paddingLeft;
		int scaleWidth = getUpdateLayoutParameters().scaleWidht;
		int scaleHeight = getUpdateLayoutParameters().scaleHeight;
		int posY = 0;
		int posX = paddingLeft;

		// Top padding pushes the image content down so it lines up with the bottom-aligned cover.
		imageView.setPadding(0, paddingTop, 0, 0);

		ViewGroup.LayoutParams lp = getActionProgressBar().getLayoutParams();
		// In the large layout the bar takes the cover width and is centred on it vertically:
		// paddingTop 75, cover height 225 and bar height 25 give posY 75 + 100 = 175. posX is
		// paddingLeft in either layout.
		if (lp != null && isLargeLayout) {
			// лучше вычислить новые параметры лоадера с учетом паддинга
			lp.width = scaleWidth;

			// позиция прогрес бара должна быть на уровне центра
			posY = paddingTop + (scaleHeight - getActionProgressBar().getHeight()) / 2;
			// и сам он должен в размер изображения
			posX = paddingLeft;
			getActionProgressBar().setY(posY);
			getActionProgressBar().setX(posX);
		}

		// The frame is sized to the scaled cover, placed at its top-left corner, and only now made
		// visible.
		View coverImageFrame = getCoverImageFrame();
		lp = coverImageFrame != null ? coverImageFrame.getLayoutParams() : null;
		if (lp != null && coverImageFrame != null) {
			lp.width = scaleWidth;
			lp.height = scaleHeight;
			coverImageFrame.setX(posX);
			coverImageFrame.setY(paddingTop);
			coverImageFrame.setVisibility(View.VISIBLE);
		}

		View titleView = getTitleGroup();
		lp = titleView != null ? titleView.getLayoutParams() : null;
		// In the small layout the title group moves up to the cover's top edge, but only when that
		// edge is above the action button's top.
		if (lp != null && titleView != null && !isLargeLayout) {
			View buttonView = getActionButton();
			lp = buttonView != null ? buttonView.getLayoutParams() : null;
			if (lp != null && buttonView != null) {
				int top = buttonView.getTop();

				if (paddingTop < top) {
					titleView.setY(paddingTop);
				}
			}
		}

		View coverBottomShadow = getCoverBottomShadow();
		lp = coverBottomShadow != null ? coverBottomShadow.getLayoutParams() : null;
		// This shadow padding shortens both shadows: the bottom one loses it from its width, and
		// the top-right one loses it from its height and starts that far below the cover's top.
		int padding = getContext().getResources().getDimensionPixelSize(R.dimen.library_cover_shadows_padding_size);
		if (lp != null && coverBottomShadow != null) {
			lp.width = scaleWidth - padding;

			coverBottomShadow.setVisibility(View.VISIBLE);
			// In the small layout the bottom shadow sits directly under the cover.
			if (!isLargeLayout) {
				coverBottomShadow.setX(posX);
				coverBottomShadow.setY((float) (paddingTop + scaleHeight));
			}
		}

		View coverTopRightShadow = getCoverTopRightShadow();
		lp = coverTopRightShadow != null ? coverTopRightShadow.getLayoutParams() : null;
		if (lp != null && coverTopRightShadow != null) {

			lp.height = scaleHeight - padding;
			// The small layout places this shadow at the cover's right edge. The large layout
			// works that edge out from this view's width with integer halving: width 300 and cover
			// width 150 give 75 + 150 = 225.
			if (!isLargeLayout) {
				coverTopRightShadow.setY((float) (paddingTop + padding));
				coverTopRightShadow.setX((float) (paddingLeft + scaleWidth));
			} else {
				coverTopRightShadow.setY((float) (paddingTop + padding));
				float x = ((getMeasuredWidth() - scaleWidth) / 2) + (float) scaleWidth;
				coverTopRightShadow.setX(x);
			}
			coverTopRightShadow.setVisibility(View.VISIBLE);
		}

		ViewGroup.LayoutParams actionGroupLp = getActionGroup() != null ? getActionGroup().getLayoutParams()
				: null;
		// Only the large layout stretches the action group to the cover width.
		if (actionGroupLp != null && isLargeLayout) {
			actionGroupLp.width = scaleWidth;
		}
		// The download overlay takes the cover size but moves only horizontally.
		lp = getDownloadOverlay().getLayoutParams();
		if (lp != null) {

			lp.width = scaleWidth;
			lp.height = scaleHeight;
			
			getDownloadOverlay().setX((float) posX);
		}

		// The highlight overlay covers the scaled cover; its vertical position changes only in the
		// small layout.
		lp = getCoverHighlightOverlay().getLayoutParams();
		if (lp != null) {

			lp.width = scaleWidth;
			lp.height = scaleHeight;
			getCoverHighlightOverlay().setX((float) paddingLeft);
			if (!isLargeLayout) {
				getCoverHighlightOverlay().setY((float) paddingTop);
			}
		}
		// The flag sits the sandbox padding above the cover's bottom edge.
		if (getCoverFlagText().getLayoutParams() != null) {

			// Example: paddingTop 75, cover height 225, flag height 20 and padding 8 give y = 75 +
			// 225 - 20 - 8 = 272.
			getCoverFlagText().setY(
					(float) (paddingTop + scaleHeight - getCoverFlagText().getMeasuredHeight() - getContext().getResources()
							.getDimensionPixelSize(R.dimen.sandbox_flag_padding_bottom)));
			getCoverFlagText().setX((float) paddingLeft);
		}

		// The sandbox overlay follows the same sizing and placement as the highlight overlay.
		lp = getSandboxOverlay().getLayoutParams();
		if (lp != null) {
			lp.width = scaleWidth;
			lp.height = scaleHeight;
			if (!isLargeLayout) {
				getSandboxOverlay().setY((float) paddingTop);
			}
			getSandboxOverlay().setX((float) paddingLeft);
		}

		// The last step refreshes the flag and shows the action group now that everything is
		// positioned.
		setVisibilityOverlays(View.VISIBLE);

	}
}
