/*
 * Holds one row of the PUBLICATION_PREVIEW table as PublicationPreviewDao reads and writes it: an
 * order number, an optional title, description and image bytes, and the id of the publication row
 * it belongs to.
 */
package com.brisanor.android.lcmn.models.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table PUBLICATION_PREVIEW: one preview page of a publication, its image
 * already framed for display.
 */
public class PublicationPreview {

    private Long id;
    private Integer order;
    private String title;
    private String description;
    private byte[] image;
    /**
     * Primitive, so it is 0 until set and never null, which matches the NOT NULL column.
     */
    private long fk_publication_id;

    public PublicationPreview() {
    }

    public PublicationPreview(Long id, Integer order, String title, String description, byte[] image, long fk_publication_id) {
        this.id = id;
        this.order = order;
        this.title = title;
        this.description = description;
        this.image = image;
        this.fk_publication_id = fk_publication_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public long getFk_publication_id() {
        return fk_publication_id;
    }

    public void setFk_publication_id(long fk_publication_id) {
        this.fk_publication_id = fk_publication_id;
    }

    /**
     * Only the publication's id is kept, copied into the foreign key; a null publication is
     * rejected because that column may not be empty.
     */
    public void setPublication(Publication publication) {
        if (publication == null) {
            throw new DaoException("To-one property 'fk_publication_id' has not-null constraint; cannot set to-one to null");
        }
        fk_publication_id = publication.getId();
    }

    /**
     * Drops the image and the texts, so a preview that is no longer shown holds no memory.
     */
    public void clear() {
        // Only this object changes: id, order and the foreign key stay, so the preview still
        // refers to its row and its publication.
        image = null;
        title = null;
        description = null;
    }

}
