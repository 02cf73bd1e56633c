/*
 * Lists tags for display by putting built-in tags in front of the stored ones, and remembers which
 * tag was last selected in shared preferences. The built-in tags have negative ids from -102 to
 * -100 and are created in memory on each call, never saved. The "all" tag id -100 also serves as
 * the default selection, so a first read with nothing saved points at that tag.
 */
package com.brisanor.android.lcmn.stores;

import android.content.SharedPreferences;

import com.brisanor.android.cmn.AbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.models.database.TagDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class TagsStore extends AbstractEntity {

    public TagsStore(IAbstractEntityProvider provider) {
        super(provider);
    }


    /**
     * Builds the built-in tags in the order sandbox, downloaded, all. Record id, key and order are
     * set to the same negative value so these tags cannot clash with positive stored ids.
     */
    private List<Tag> makeTagsList() {
        List<Tag> out = new ArrayList<>();
        // The sandbox tag appears only when a device exists and is flagged as sandbox; with no
        // device there are just two tags.
        if (this.getProvider().getEntity(DeviceStore.class).anyDevice() != null) {
            if (this.getProvider().getEntity(DeviceStore.class).anyDevice().getIsSandbox()) {
                Tag sandboxTag = new Tag(-102L);
                sandboxTag.setRecordId(-102L);
                sandboxTag.setLocalizationKey("ProjectTag_Sandbox");
                sandboxTag.setName("sandbox");
                sandboxTag.setOrder(-102);
                out.add(sandboxTag);
            }
        }

        Tag downloadedTag = new Tag(-101L);
        downloadedTag.setRecordId(-101L);
        downloadedTag.setLocalizationKey("ProjectTag_Downloaded");
        downloadedTag.setName("downloaded");
        downloadedTag.setOrder(-101);
        out.add(downloadedTag);

        Tag allTag = new Tag(-100L);
        allTag.setRecordId(-100L);
        allTag.setLocalizationKey("ProjectTag_All");
        allTag.setName("all");
        allTag.setOrder(-100);
        out.add(allTag);

        return out;
    }


    /**
     * Writes nothing when preferences are unavailable; apply() saves in the background, so the
     * value is not on disk yet when this returns.
     */
    public static void saveLastSelectedTagId(long tagID) {
        SharedPreferences sharedPreferences = LibraryCpgManager.getInstance().getSharedPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("last_selected_tag_id_key", tagID);
            editor.apply();
        }
    }


    /**
     * Returns null only when preferences are unavailable; if nothing was saved, the result is
     * -100, the id of the built-in "all" tag.
     */
    public static Long readLastSelectedTagId() {
        Long out = null;
        SharedPreferences sharedPreferences = LibraryCpgManager.getInstance().getSharedPreferences();
        if (sharedPreferences != null) {
            out = sharedPreferences.getLong("last_selected_tag_id_key", -100L);
        }
        return out;
    }


    public List<Tag> getAll() {
        QueryBuilder<Tag> queryBuilder = Tag.getDao().queryBuilder();
        queryBuilder.where(TagDao.Properties.DeletedLogical.eq(false));
        // Sorted by Order, with RecordId breaking ties, so tags with the same order keep a stable
        // sequence.
        queryBuilder.orderAsc(TagDao.Properties.Order);
        queryBuilder.orderAsc(TagDao.Properties.RecordId);
        List<Tag> out = makeTagsList();
        // The built-in tags stay in front whatever the stored tags' order values are, because they
        // are not part of the sort.
        out.addAll(queryBuilder.build().list());
        return out;
    }

    /**
     * Matches on RecordId, not the primary key, and searches only stored tags; the built-in tags
     * from makeTagsList are not looked at.
     */
    public Tag getRecordWithId(Long id) {
        QueryBuilder<Tag> queryBuilder = Tag.getDao().queryBuilder();
        List<Tag> list = queryBuilder.where(TagDao.Properties.RecordId.eq(id)).limit(1).build().list();
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }


}
