/*
 * Form value that holds its child controls' values together with an edit mode, a datasource item
 * and a parent control id. Children can themselves be forms, so lookup and removal walk the tree
 * depth-first. Adding a value first removes any value with the same id anywhere below. Cloning
 * deep-copies the children, and toString joins the text of enabled input children.
 */
package com.solrafen.norranex.values;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.StateBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SFormValue extends SValue implements Serializable {

    private static final long serialVersionUID = 248234512345L;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ADD = 1;
    public static final int MODE_EDIT = 2;

	private int mode = MODE_DEFAULT;
	@NonNull
	private final List<SValue> values = new ArrayList<>();

    private DatasourceItem datasourceItem = DatasourceItem.createEmpty();

    /**
     * Being transient, it is left out of Java serialization, and copyTo does not copy it either.
     */
    @Nullable
    private transient StateBundle stateBundle;

    @NonNull
    private String parentControlId = "";

	public SFormValue(String controlId) {
		super(controlId);
	}

	/**
	 * Children are cloned with their own ids, so the copy gets an independent list. The datasource
	 * item is shared by reference.
	 */
	protected final void copyTo(final SFormValue other) {
    	super.copyTo(other);
		other.mode = this.mode;
		other.values.clear();
		for (SValue value : values) {
			other.values.add(value.clone(value.getControlId()));
		}

		other.datasourceItem = this.datasourceItem;
		other.parentControlId = this.parentControlId;
	}

	public SFormValue() {
		this("");
	}

	/**
	 * Replaces rather than duplicates: any value with the same id, in this form or a nested one,
	 * is removed first, and the new value is appended at the end. Null is ignored.
	 */
	public void addControlValue(@Nullable SValue value) {
		if (value != null) {
			synchronized (values) {
				String controlId = value.getControlId();
				removeValueByControlId(controlId);
				values.add(value);
			}
		}
	}

	public void addControlValues(@NonNull Collection<SValue> values) {
		for (SValue value : values) {
			addControlValue(value);
		}
	}

	/**
	 * Returns the live backing list, so edits made through it skip both the replace-by-id rule and
	 * the lock.
	 */
	@NonNull
	public List<SValue> getValues() {
		return values;
	}

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

	@Nullable
	public SValue getValueByControlId(@NonNull String controlId) {
		return getValueByControlId(controlId, false);
	}

	/**
	 * Returns the first match in list order. With recursive set, a nested form is searched in full
	 * before the next sibling, so an earlier child form holding the id wins over a later direct
	 * match.
	 */
	@Nullable
	public SValue getValueByControlId(@NonNull String controlId, boolean recursive) {
		SValue result = null;
		synchronized (values) {
			for (SValue value : values) {
				if (controlId.equals(value.getControlId())) {
					result = value;
				} else if (recursive && value instanceof SFormValue) {
					result = ((SFormValue) value).getValueByControlId(controlId, true);
				}
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Always searches nested forms and returns the removed value, or null. It takes no lock
	 * itself; addControlValue calls it while holding the lock.
	 */
	@Nullable
	public SValue removeValueByControlId(@NonNull String controlId) {
		SValue result = null;
		Iterator<SValue> iterator = values.iterator();
		while (iterator.hasNext()) {
			SValue value = iterator.next();
			if (controlId.equals(value.getControlId())) {
				iterator.remove();
				result = value;
			} else if (value instanceof SFormValue) {
				result = ((SFormValue) value).removeValueByControlId(controlId);
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public SFormValue clone(final String newControlId) {
		SFormValue cloned = new SFormValue();
		copyTo(cloned);
		cloned.setControlId(newControlId);
		return cloned;
	}

	@Override
	public String toString() {
		Config config = NorranexApplication.getConfig();
		StringBuilder stringBuilder = new StringBuilder();
		for (SValue value : getValues()) {
			// Only children that are non-empty, enabled and have non-blank text, and whose
			// configured control is a FormInput, are joined.
			if (!value.isEmpty() && value.isEnabled() && StringUtils.isNotBlank(value.getTextValue())) {
				Control control = config.getControlById(value.getControlId());
				if (control instanceof FormInput) {
					stringBuilder.append(value.getTextValue());
					stringBuilder.append(", ");
				}
			}
		}
		// Drops the trailing separator: children Ann and Lee build "Ann, Lee, " of length 10,
		// which is trimmed to "Ann, Lee".
		if (stringBuilder.length() > 2) {
			stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
		}
		return stringBuilder.toString();
	}

    public StateBundle getStateBundle() {
        return stateBundle;
    }

    public void setStateBundle(StateBundle stateBundle) {
        this.stateBundle = stateBundle;
    }

    @NonNull
    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(@NonNull String parentControlId) {
        this.parentControlId = parentControlId;
    }
}
