/*
 * Event object carrying the Publication it was built with, in a public mutable field.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class DownloadedPublicationUpdatedEvent {

    public Publication publication;

    public DownloadedPublicationUpdatedEvent(Publication publication) {
        this.publication = publication;
    }
}
