/*
 * Holds one sort field, its direction and whether it is checked. The copy constructor and
 * equals/hashCode cover the same three fields, so a copy equals its source until either one is
 * changed.
 */
package com.solrafen.norranex.database;

import java.io.Serializable;

/**
 * Sort by one field; only checked options take part in sorting, in the order of the list.
 */
public class SortOption implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ASC = "ASC";
    public static final String DESC = "DESC";

    private String fieldId;
    /**
     * New options sort ascending. setSortType stores any string without checking it, and
     * DataQueryFormatter sends the stored text as it is.
     */
    private String sortType = ASC;
    private boolean checked;

    public SortOption() {
    }

    public SortOption(SortOption src) {
        this.fieldId = src.fieldId;
        this.sortType = src.sortType;
        this.checked = src.checked;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SortOption)) return false;

        SortOption that = (SortOption) o;

        // Two options for the same field and direction are unequal when only one of them is
        // checked.
        return checked == that.checked &&
                (fieldId != null ? fieldId.equals(that.fieldId) : that.fieldId == null) &&
                (sortType != null ? sortType.equals(that.sortType) : that.sortType == null);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the factor 31, so equal options get equal
        // hashes. Changing a field of an option held in a hash set or map changes its hash.
        int result = fieldId != null ? fieldId.hashCode() : 0;
        result = 31 * result + (sortType != null ? sortType.hashCode() : 0);
        result = 31 * result + (checked ? 1 : 0);
        return result;
    }
}
