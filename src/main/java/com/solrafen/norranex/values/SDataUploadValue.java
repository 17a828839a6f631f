/*
 * Upload value that records where a file was loaded from, its add and document types, and a map
 * from data source field ids to the values to save. Callers fill the map through
 * setFormulasFields, which looks up this value's control in the application config, and from it
 * the control's data source and field. That lookup needs the control id to be set first. Clones
 * get their own copy of the map.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.utils.DateTimeUtils;

import java.util.HashMap;

public class SDataUploadValue extends SImageValue {

	private String loadedPath;
	private FileUploadInput.AddType addType;
	private FileUploadInput.DocumentType documentType;

	private HashMap<String, String> fieldsMapping = new HashMap<>();

    public SDataUploadValue() {
        super();
    }

	public SDataUploadValue(String controlId) {
		super(controlId);
	}

	public String getLoadedPath() {
		return loadedPath;
	}

	public void setLoadedPath(String loadedPath) {
		this.loadedPath = loadedPath;
	}

	public HashMap<String, String> getFieldsMapping() {
		return fieldsMapping;
	}

	/**
	 * The control is read as a FileUploadInput, and its data source supplies the field type for
	 * the key.
	 */
	public void setFormulasFields(String key, String value) {
		FileUploadInput control = (FileUploadInput) NorranexApplication.getConfig().getControlById(getControlId());
		DataSource ds = NorranexApplication.getConfig().getDataSourceById(control.getDatasourceId());
		DataField field = ds.getFieldById(key);
		String fieldType = field.getFieldType();
		String saveValue = value;
		// Date, datetime and time values are converted to UTC before they are stored. Values of
		// any other field type are stored unchanged.
		if (fieldType.equals("date") || fieldType.equals("datetime") || fieldType.equals("time")) {
			saveValue = DateTimeUtils.formatLocalDateTimeToUTC(fieldType, value);
		}
		fieldsMapping.put(key, saveValue);
	}

	public static SDataUploadValue createEmpty(){
		SDataUploadValue uploadValue = new SDataUploadValue();
		uploadValue.setEmpty(true);
		return uploadValue;
	}

	@Override
	public SDataUploadValue clone(final String newControlId) {
		SDataUploadValue cloned = new SDataUploadValue();
		copyTo(cloned);
		cloned.setControlId(newControlId);
		return cloned;
	}

	protected final void copyTo(final SDataUploadValue other) {
    	super.copyTo(other);

		other.loadedPath = this.loadedPath;
		other.addType = this.addType;
		other.documentType = this.documentType;

		// The clone gets a new map holding the same entries, so later puts on either value do not
		// show in the other.
		if (fieldsMapping != null){
			other.fieldsMapping = new HashMap<>();
			other.fieldsMapping.putAll(this.fieldsMapping);
		}
	}

	public FileUploadInput.DocumentType getDocumentType() {
		return documentType;
	}

	public void setDocumentType(FileUploadInput.DocumentType documentType) {
		this.documentType = documentType;
	}

	public FileUploadInput.AddType getAddType() {
		return addType;
	}

	public void setAddType(FileUploadInput.AddType addType) {
		this.addType = addType;
	}
}
