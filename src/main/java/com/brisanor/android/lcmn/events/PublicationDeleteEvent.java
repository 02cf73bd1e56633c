/*
 * Event object whose only payload is the Publication given to its constructor.
 */
package com.brisanor.android.lcmn.events;

import com.brisanor.android.lcmn.models.database.Publication;

public class PublicationDeleteEvent {


    public Publication publication;

    public PublicationDeleteEvent(Publication publication) {
        this.publication = publication;
    }
}
