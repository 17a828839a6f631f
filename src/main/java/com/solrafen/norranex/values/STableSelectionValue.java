/*
 * Holds the rows chosen in a table selection control as two index-aligned lists, rows and
 * itemsHashCode, which add, set, remove and clear update together. Rows added without a code get
 * 0. When serialized, addValueFieldToJSON looks up the control's field mappings in the application
 * config and keeps only the cells that match a mapping marked for submission, renaming them where
 * the mapping says so.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TableSelectionDataMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STableSelectionValue extends STableValueBase implements Serializable {

	private String whereClouse;
	private ArrayList<SFormValue> rows = new ArrayList<>();
	private ArrayList<Integer> itemsHashCode = new ArrayList<>();

	public STableSelectionValue(String controlId) {
		super(controlId);
	}

	protected final void copyTo(STableSelectionValue copyTo) {
		super.copyTo(copyTo);
		copyTo.rows = (ArrayList<SFormValue>) rows.clone();
		copyTo.itemsHashCode = (ArrayList<Integer>) itemsHashCode.clone();
		copyTo.whereClouse = whereClouse;
	}

	public STableSelectionValue() {
		this("");
	}

	@Override
	public void clear() {
		rows.clear();
		itemsHashCode.clear();
	}

	@Override
	public List<SFormValue> getRows() {
		// Returns a shallow copy, so callers cannot change this list itself, though the SFormValue
		// rows are shared.
		return (ArrayList<SFormValue>) rows.clone();
	}

	public List<Integer> getItemsHashCodes() {
		return (ArrayList<Integer>) itemsHashCode.clone();
	}

	@Override
	public void add(SFormValue newRow) {
		add(newRow, 0);
	}

	public void add(SFormValue newRow, int itemHashCode) {
		rows.add(newRow);
		itemsHashCode.add(itemHashCode);
	}

	@Override
	public void set(int position, SFormValue newRow) {
		set(position, newRow, 0);
	}

	public void set(int position, SFormValue newRow, int itemHashCode) {
		rows.set(position, newRow);
		itemsHashCode.set(position, itemHashCode);
	}

	@Override
	public void remove(int position) {
		rows.remove(position);
		itemsHashCode.remove(position);
	}

	@Override
	protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
		try {
			TableSelectionControl control = (TableSelectionControl) NorranexApplication
					.getConfig().getControlById(getControlId());
			JSONArray valuesArray = new JSONArray();
			for (SFormValue row : getRows()) {
				JSONObject rowObject = new JSONObject();
				JSONArray rowArray = new JSONArray();
				for (SValue cell : row.getValues()) {
					// A cell whose controlId matches a submitting mapping's fieldId is emitted as
					// a clone renamed to that mapping's inputFieldId; with fieldId "a" and
					// inputFieldId "b", cell "a" comes out with controlId "b". A cell already
					// named with an inputFieldId is emitted unchanged, and a cell matched by
					// several mappings is emitted once per match.
					for (TableSelectionDataMapping data : control.getFields()) {
						if (data.isSubmit()) {
							if (data.getFieldId().equals(cell.getControlId())) {
								JSONObject cellJson = cell.clone(data.getInputFieldId()).toJson();
								rowArray.put(cellJson);
							} else if (data.getInputFieldId().equals(cell.getControlId())) {
								JSONObject cellJson = cell.toJson();
								rowArray.put(cellJson);
							}
						}
					}
				}
				rowObject.put("row", rowArray);
				valuesArray.put(rowObject);
			}
			jsonObject.put("values", valuesArray);
		} catch (Exception e) {
			jsonObject.put("values", new JSONArray());
		}
	}

	public void removeWithItemHashCode(int hashCode) {
		// indexOf boxes the int and finds the first equal code; remove(index) then picks the int
		// overload, so it removes by position, and only that first match is removed.
		int index = itemsHashCode.indexOf(hashCode);
		if (index != -1) {
			itemsHashCode.remove(index);
			rows.remove(index);
		}
	}

	@Override
	public STableSelectionValue clone(String newControlId) {
		STableSelectionValue clone = new STableSelectionValue();
		copyTo(clone);
		clone.setControlId(newControlId);
		return clone;
	}

	public String getWhereClouse() {
		return whereClouse;
	}

	public void setWhereClouse(String whereClouse) {
		this.whereClouse = whereClouse;
	}
}
