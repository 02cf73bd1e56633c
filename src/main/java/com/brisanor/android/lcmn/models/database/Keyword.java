/*
 * Holds one row of the KEYWORD table as KeywordDao reads and writes it: a keyword text tied to a
 * publication row by that row's id.
 */
package com.brisanor.android.lcmn.models.database;

/**
 * Entity mapped to table KEYWORD: a search word of a publication.
 */
public class Keyword {

    /**
     * Null until the row is inserted; KeywordDao then writes the generated row id here.
     */
    private Long id;
    private String value;
    private long fk_publication_id;

    public Keyword() {
    }

    public Keyword(Long id, String value, long fk_publication_id) {
        this.id = id;
        this.value = value;
        this.fk_publication_id = fk_publication_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getFk_publication_id() {
        return fk_publication_id;
    }

    public void setFk_publication_id(long fk_publication_id) {
        this.fk_publication_id = fk_publication_id;
    }

}
