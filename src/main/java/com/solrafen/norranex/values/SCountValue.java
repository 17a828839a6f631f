/*
 * Numeric count value that also holds the primary key of a data source item; the key starts as an
 * empty string and is carried into clones.
 */
package com.solrafen.norranex.values;

public class SCountValue extends SNumericValue {

	private String dsItemPrimaryKey = "";

	@Override
    public SCountValue clone(final String newControlId) {
		SCountValue cloned = new SCountValue();
		// This call binds to the SCountValue overload below, which copies the numeric state first
		// and then the key.
		copyTo(cloned);
		cloned.setControlId(newControlId);
		return cloned;
	}

	protected final void copyTo(final SCountValue other) {
		super.copyTo(other);

		other.dsItemPrimaryKey = this.dsItemPrimaryKey;
	}

	public void setDSItemPrimaryKey(String dsItemPrimaryKey){
		this.dsItemPrimaryKey = dsItemPrimaryKey;
	}

	public String getDsItemPrimaryKey(){
		return dsItemPrimaryKey;
	}
}
