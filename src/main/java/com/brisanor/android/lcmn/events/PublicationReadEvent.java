/*
 * Event object holding the Publication passed to its constructor in a public field.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class PublicationReadEvent {

    public Publication publication;

    public PublicationReadEvent(Publication publication) {
        this.publication = publication;
    }
}
