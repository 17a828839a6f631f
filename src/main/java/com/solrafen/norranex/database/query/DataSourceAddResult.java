/*
 * Result of adding a record: the shared success and error state plus the primary key given to the
 * new record.
 */
package com.solrafen.norranex.database.query;

public class DataSourceAddResult extends DataSourceOperationResult {

    private static final long serialVersionUID = 1L;

    private String norranexPrimaryKey;

    public String getNorranexPrimaryKey() {
        return norranexPrimaryKey;
    }

    public void setNorranexPrimaryKey(String norranexPrimaryKey) {
        this.norranexPrimaryKey = norranexPrimaryKey;
    }

    @Override
    public String toString() {
        // getSimpleName prints the runtime class name, so a subclass that keeps this method shows
        // its own name.
        return getClass().getSimpleName() + "{success=" + isSuccess() + ", norranexPrimaryKey=" + norranexPrimaryKey + "}";
    }
}
