/*
 * Event object carrying one Publication, set at construction and kept in a public field.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class PublicationPreviewEvent {

    public Publication publication;

    public PublicationPreviewEvent(Publication publication) {
        this.publication = publication;
    }
}
