/*
 * Feeds a ViewPager one ImageView per publication preview. Each preview's stored image bytes are
 * decoded when its page is created, and the view is removed when the page is destroyed. When the
 * pager reports a new primary page, the adapter loads that preview's publication and logs a
 * page-view start with its product identifier and name.
 */
package com.brisanor.android.lcmn.ui.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationPreview;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;

import java.util.List;

/**
 * One page per preview, showing its image (already framed with the shadows by the previews store);
 * each page shown is reported to the analytics with its publication.
 */
public class PreviewsPagerAdapter extends PagerAdapter {

    private final List<PublicationPreview> mPreviews;
    private final Context mContext;
    /**
     * Position last reported to analytics; -1 means none has been reported yet, so the first
     * primary page is always logged.
     */
    private int mShownPosition = -1;

    public PreviewsPagerAdapter(List<PublicationPreview> previews, Context context) {
        mPreviews = previews;
        mContext = context;
    }

    public PublicationPreview getItemFromPosition(int position) {
        return mPreviews.get(position);
    }

    @Override
    public int getCount() {
        return mPreviews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        byte[] image = mPreviews.get(position).getImage();
        ImageView page = new ImageView(mContext);
        // Decodes the whole byte array every time the page is instantiated; no bitmap is kept
        // between recreations.
        page.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls setPrimaryItem repeatedly for the same page, so only a change of
        // position is logged; for example, a swipe from page 0 to page 1 logs page 1 once.
        if (position != mShownPosition) {
            mShownPosition = position;
            Publication publication = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class)
                    .getReadableSession().getPublicationDao().load(mPreviews.get(position).getFk_publication_id());
            LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class)
                    .logPreviewPageViewStart(publication.getProductIdentifier(), publication.getName());
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key object, so an identity comparison is
        // enough.
        return view == object;
    }
}
