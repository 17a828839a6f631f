/*
 * Holds the rows of an editable table control as a list of TableRow entries, each pairing a row's
 * SFormValue with an optional item hash code. Rows added through add or set carry a null code,
 * while rows from addRowFromTableSelection carry a code, so clearRowsFromTableSelection can drop
 * just those and keep the others. Serialization goes through SValue.toJson, which writes controlId
 * and then calls addValueFieldToJSON here to build the values array.
 */
package com.solrafen.norranex.values;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STableInputValue extends STableValueBase implements Serializable {

	public static final String TAG = STableInputValue.class.getSimpleName();

	/**
	 * The order of this list is the order used by getRows, by the JSON output and by the position
	 * arguments of set and remove.
	 */
	private ArrayList<TableRow> rowsValues = new ArrayList<>();

	public STableInputValue(String controlId) {
		super(controlId);
	}

	protected final void copyTo(STableInputValue copyTo) {
		super.copyTo(copyTo);
		// ArrayList.clone is shallow, so the copy gets its own list but shares the TableRow
		// objects with this value.
		copyTo.rowsValues = (ArrayList<TableRow>) rowsValues.clone();
	}

	@Override
	protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
		JSONArray valuesArray = new JSONArray();
		for (TableRow row : rowsValues) {
			JSONObject rowObject = new JSONObject();
			JSONArray rowArray = new JSONArray();
			// Cells flagged empty are left out, so a row's JSON array can be shorter than its cell
			// list; each row becomes an object of the form {"row": [cells]}.
			for (SValue cell : row.row.getValues()) {
				if (!cell.isEmpty()) {
					JSONObject cellJson = cell.toJson();
					rowArray.put(cellJson);
				}
			}
			rowObject.put("row", rowArray);
			valuesArray.put(rowObject);
		}
		jsonObject.put("values", valuesArray);
	}

	public STableInputValue() {
		this("");
	}

	@Override
	public STableInputValue clone(String newControlId) {
		STableInputValue clone = new STableInputValue();
		copyTo(clone);
		clone.setControlId(newControlId);
		return clone;
	}

	@Override
	public List<SFormValue> getRows() {
		ArrayList<SFormValue> result = new ArrayList<>();
		for (TableRow tableSelectionRow : rowsValues) {
			result.add(tableSelectionRow.row);
		}
		return result;
	}

	@Override
	public String toString() {
		String s = "";
		try {
			// Reads back the values array just built by addValueFieldToJSON; if building the JSON
			// fails, the error is logged and an empty string is returned.
			s = toJson().get("values").toString();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return s;
	}

	@Override
	public void clear() {
		rowsValues.clear();
	}

	@Override
	public void add(SFormValue newRow) {
		addNewRow(newRow, null);
	}


	@Override
	public void set(int position, SFormValue newRow) {
		rowsValues.set(position, new TableRow(newRow, null));
	}

	@Override
	public boolean isEmpty() {
		return rowsValues.isEmpty();
	}

	@Override
	public int size() {
		return rowsValues.size();
	}

	public ArrayList<Integer> getTableSelectionHashCodes() {
		ArrayList<Integer> result = new ArrayList<>();
		for (TableRow tableSelectionRow : rowsValues) {
			result.add(tableSelectionRow.itemHashCode);
		}
		return result;
	}

	/**
	 * Returns the live list, so changes made through it change this value directly.
	 */
	public List<TableRow> getTableRow() {
		return rowsValues;
	}

	public void clearRowsFromTableSelection() {
		Iterator<TableRow> iterator = rowsValues.iterator();
		while (iterator.hasNext()) {
			TableRow row = iterator.next();
			if (row.itemHashCode != null) {
				iterator.remove();
			}
		}
	}

	public void addRowFromTableSelection(SFormValue row, int itemHashCode) {
		addNewRow(row, itemHashCode);
	}

	private void addNewRow(SFormValue row, Integer itemHashCode) {
		rowsValues.add(new TableRow(row, itemHashCode));
	}

	@Override
	public void remove(int position) {
		rowsValues.remove(position);
	}

	public static class TableRow implements Serializable {

		private SFormValue row;
		public Integer itemHashCode;

		public TableRow(SFormValue row, Integer itemHashCode) {
			this.row = row;
			this.itemHashCode = itemHashCode;
		}

		public SFormValue getRow() {
			return row;
		}
	}
}
