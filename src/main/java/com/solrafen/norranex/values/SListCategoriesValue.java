package com.solrafen.norranex.values;

import com.solrafen.norranex.config.controls.Category;

import java.util.List;

/**
 * Value that holds a list of categories, with a typed clone that renames the control.
 */
public class SListCategoriesValue extends SValue {

	private List<Category> data;

	protected final void copyTo(final SListCategoriesValue other) {
    	super.copyTo(other);
    	
		// The clone shares the same list instance, so changes to the list's contents are seen
		// through both values.
		other.data = this.data;
	}
	
	@Override
    public SListCategoriesValue clone(final String newControlId) {
		SListCategoriesValue cloned = new SListCategoriesValue();
		copyTo(cloned);
		cloned.setControlId(newControlId);
		return cloned;
	}

	public List<Category> getData(){
		return data;
	}

	public void setData(List<Category> data){
		this.data = data;
	}

}
