/*
 * Opens a publication stored by the library in the shared reader and ties the reader's state to
 * that publication's database record. obtainPublicationPath looks the record up by the identifier
 * extra, and it is the only place mPublication is set. init, onStart and onPause then restore the
 * page, report the view and save the page through that record. Each of them, and the product and
 * analytics overrides, falls back to the base reader when no record was found.
 */
package com.brisanor.android.lcmn;

import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.managers.AnalyticsManager;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.PublicationStore;

/**
 * The reader of a downloaded publication, given by its product identifier: it opens the folder the
 * publication was unpacked to at the page last read (the cover when none was read yet), and keeps the page
 * read on the publication. Its opening is reported to the analytics once, when the reader first starts.
 */
public class PublicationReaderActivity extends ReaderActivity {

    /**
     * Intent extra key holding the product identifier; when it is absent or matches no record, the
     * path comes from the base reader and mPublication stays null.
     */
    public static final String EXTRA_PUBLICATION_IDENTIFIER = "extra_publication_identifier";

    private Publication mPublication;
    /**
     * Set on the first qualifying onStart, so later starts of this activity instance do not log
     * the view again.
     */
    private boolean mIssueViewLogged;

    @Override
    protected String obtainPublicationPath() {
        String identifier = getIntent().getStringExtra(EXTRA_PUBLICATION_IDENTIFIER);
        if (identifier != null) {
            mPublication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class)
                    .getPublicationWithProductIdentifier(identifier);
            if (mPublication != null) {
                return mPublication.getStorageRootPath();
            }
        }
        return super.obtainPublicationPath();
    }

    @Override
    protected void init() {
        super.init();
        // A missing page number counts as page 0. The index is checked against the page count, so
        // with 12 pages a stored 15 or -1 leaves the page chosen by super.init in place.
        Integer read = mPublication != null ? mPublication.getCurrentReadingPage() : null;
        int page = read != null ? read : 0;
        if (mPublication != null && isPublication() && page >= 0 && page < getPublicationStore().getPages().size()) {
            setCurrentPage(getPublicationStore().getPages().get(page), page);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mIssueViewLogged && mPublication != null && isPublication()) {
            mIssueViewLogged = true;
            LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class)
                    .logIssueView(mPublication.getProductIdentifier(), mPublication.getName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause runs before the activity can be stopped or destroyed, so the page is saved on
        // every exit; update writes the record back.
        if (mPublication != null && isPublication()) {
            mPublication.setCurrentReadingPage(getCurrentReadingPage());
            mPublication.update();
        }
    }

    @Override
    protected String getShareEmailBody() {
        ApplicationConfiguration configuration = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class)
                .anyApplicationConfiguration();
        return configuration != null ? configuration.getShareEmailBody() : null;
    }

    @Override
    protected String getProductIdentifier() {
        return mPublication != null ? mPublication.getProductIdentifier() : super.getProductIdentifier();
    }

    @Override
    protected String getProductName() {
        return mPublication != null ? mPublication.getName() : super.getProductName();
    }

    @Override
    protected AnalyticsManager instantiateAnalyticsManager() {
        return LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class);
    }
}
