/*
 * Looks up and removes rows of the publication-tag link table through PublicationTag.getDao(),
 * keeping no state of its own. Each lookup returns the first matching link or null when there is
 * none.
 */
package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.models.database.PublicationTag;
import com.brisanor.android.lcmn.models.database.PublicationTagDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class PublicationTagsStore extends AbstractEntity {

    public PublicationTagsStore(IAbstractEntityProvider provider) {
        super(provider);

    }

    public PublicationTag getRecordWithId(Long recordId) {
        // Limit 1 without ordering returns one arbitrary match, and a missing record gives null.
        final List<PublicationTag> list = PublicationTag.getDao().queryBuilder().where(PublicationTagDao.Properties.RecordId.eq(recordId)).limit(1).build().list();
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    public PublicationTag getRecordWithTagId(Long tagId) {
        QueryBuilder<PublicationTag> queryBuilder = PublicationTag.getDao().queryBuilder();
        // Returns one link for the tag, whichever publication it belongs to, so it only tells
        // whether the tag is used anywhere.
        final List<PublicationTag> list = queryBuilder.where(PublicationTagDao.Properties.Fk_tag_id.eq(tagId)).limit(1).build().list();
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    public PublicationTag getRecordWithTagIdAndPubRecordId(Long tagRecordId, Long pubRecordId) {
        QueryBuilder<PublicationTag> queryBuilder = PublicationTag.getDao().queryBuilder();
        // Both foreign keys must match. A null result means this tag and publication are not
        // linked.
        final List<PublicationTag> list = queryBuilder.where(
                PublicationTagDao.Properties.Fk_tag_id.eq(tagRecordId),
                PublicationTagDao.Properties.Fk_publication_id.eq(pubRecordId)
        ).limit(1).build().list();

        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    public void removeAllForPubRecordId(Long pubRecordId) {
        QueryBuilder<PublicationTag> queryBuilder = PublicationTag.getDao().queryBuilder();
        final List<PublicationTag> list = queryBuilder.where(
                PublicationTagDao.Properties.Fk_publication_id.eq(pubRecordId)
        ).list();

        // Each link is deleted on its own, with no transaction. Nothing happens when the
        // publication has no links.
        for (PublicationTag pubTag : list) {
            pubTag.delete();
        }
    }
}
