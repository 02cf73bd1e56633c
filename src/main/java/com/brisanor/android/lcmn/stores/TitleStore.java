/*
 * Looks up stored Title rows by their record id and can empty the Title table.
 */
package com.brisanor.android.lcmn.stores;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.models.database.Title;
import com.brisanor.android.lcmn.models.database.TitleDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class TitleStore extends AbstractEntity {

    public TitleStore(IAbstractEntityProvider provider) {
        super(provider);
    }

    /**
     * Matches on RecordId rather than the primary key; with no match it returns null.
     */
    public Title getRecordWithId(Long id) {

        QueryBuilder<Title> queryBuilder = Title.getDao().queryBuilder();
        List<Title> list = queryBuilder.where(
                TitleDao.Properties.RecordId.eq(id)
        ).limit(1).build().list();
        return (list != null && list.size() > 0) ? list.get(0) : null;

    }

    /**
     * Deletes every Title row through the DAO.
     */
    public void clean() {
        Title.getDao().deleteAll();
    }

}
