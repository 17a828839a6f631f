package com.solrafen.norranex.values;

import java.io.Serializable;
import java.util.List;

/**
 * Common base for table values: subclasses supply the row list and its mutators, and isEmpty and
 * size are derived from getRows, with a null row list counting as empty.
 */
abstract public class STableValueBase extends SValue implements Serializable {

	public STableValueBase(String controlId) {
		super(controlId);
	}

	@Override
	public boolean isEmpty() {
		return getRows() == null || getRows().isEmpty();
	}

	abstract public List<SFormValue> getRows();

	abstract public void clear();

	public int size() {
		return getRows().size();
	}

	abstract public void add(SFormValue newRow);

	abstract public void set(int position, SFormValue newRow);

	abstract public void remove(int position);
}
