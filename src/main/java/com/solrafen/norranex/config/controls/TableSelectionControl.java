/*
 * Reads a table-selection control from its JSON configuration and exposes the parsed settings
 * through getters. fromJson lets the parent parse first, then fills in the selection mode, the
 * submit data source, the checkbox side, the field mappings and several flags. The mapping step
 * branches on the current control type, so it must run after the parent and the Invisible check.
 * The static helpers recognise the control either directly or as the only child of a wrapper
 * control.
 */
package com.solrafen.norranex.config.controls;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class TableSelectionControl extends AdvancedListControl {

    public enum SelectionMode {SINGLE, MULTIPLE, DATA_MAPPING}

    private SelectionMode selectionMode;
    /**
     * Holds entries from both dataMapping and fieldsMapping, in that order, as a new list on each
     * fromJson call.
     */
    private List<TableSelectionDataMapping> fields;
    private int submitDataSourceId;
    private boolean allowCreateNewRows;
    private boolean isRightCheckBox;
    private boolean selectAllOnLoad = false;
    private boolean disablePaging = false;

    /**
     * True when the control is itself a TableSelectionControl or wraps exactly one child of that
     * type; a wrapper with two children gives false. control must be non-null here, while
     * isTableSelectionWrapper also accepts null.
     */
    public static boolean isTableSelectionControl(Control control) {
        return control instanceof TableSelectionControl || (control.getControls() != null
                && control.getControls().size() == 1
                && control.getControls().get(0) instanceof TableSelectionControl);
    }

    /**
     * Always reads child 0 and casts it, so it fits only the wrapper case; check
     * isTableSelectionWrapper first, since a control with no children or another first child fails
     * here.
     */
    public static TableSelectionControl getTableSelectionControl(Control control) {
        return (TableSelectionControl) control.getControls().get(0);
    }

    /**
     * Returns the single wrapped child, or null when control is null or is not a one-child
     * wrapper.
     */
    public static TableSelectionControl getTableSelectionWrapperControl(Control control) {
        return isTableSelectionWrapper(control) ? (TableSelectionControl) control.getControls().get(0) : null;
    }

    public static boolean isTableSelectionWrapper(Control button) {
        return button != null
            && button.getControls() != null
            && button.getControls().size() == 1
            && button.getControls().get(0) instanceof TableSelectionControl;
    }


    public TableSelectionControl(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject childJsonControl, Config config, Gson configGson) {
        // Parent parsing runs first; the only local change to the control type is the Invisible
        // case just after, which sends the mapping switch to its default branch.
        super.fromJson(childJsonControl, config, configGson);
        JsonElement tableSelectionTypeJSON = childJsonControl.get("tableSelectionType");
        if (tableSelectionTypeJSON != null) {
            if ("Invisible".equals(tableSelectionTypeJSON.getAsString())) {
                setControlType(ControlType.INVISIBLE);
            }
        }
        JsonElement submitDataSourceId = childJsonControl.get("submitDataSourceId");
        if (submitDataSourceId != null) {
            // The literal _nodata_ is stored as -248 instead of being parsed; any other value must
            // parse as an int. An absent key keeps the previous value, 0 on a fresh instance.
            this.submitDataSourceId = "_nodata_".equals(submitDataSourceId.getAsString()) ? -248 : submitDataSourceId.getAsInt();
        }
        JsonElement tableInput = childJsonControl.get("tableInput");
        if (tableInput != null) {
            setTableInputId(tableInput.getAsString());
        }
        // The mode key is read without a null check, so it must be present. Case is ignored:
        // "multiple" gives MULTIPLE, while "Grid" or an empty string gives DATA_MAPPING.
        String mode = childJsonControl.get("mode").getAsString();
        if ("Multiple".equalsIgnoreCase(mode)) {
            selectionMode = SelectionMode.MULTIPLE;
        } else if ("Single".equalsIgnoreCase(mode)) {
            selectionMode = SelectionMode.SINGLE;
        } else {
            selectionMode = SelectionMode.DATA_MAPPING;
        }
        JsonElement checkBoxPosition = childJsonControl.get("checkBoxPosition");
        if (checkBoxPosition != null) {
            // Only "right", in any case, puts the checkbox on the right; an absent key leaves the
            // previous side.
            isRightCheckBox = "right".equalsIgnoreCase(checkBoxPosition.getAsString());
        }

        fields = new ArrayList<TableSelectionDataMapping>();
        JsonArray dataMapping = childJsonControl.getAsJsonArray("dataMapping");
        if (dataMapping != null) {
            for (JsonElement jsonElement : dataMapping) {
                // Each entry is parsed in its own try block, so an entry that is not an object or
                // lacks dataSourceField is logged and skipped while the rest are kept. Angle
                // brackets are stripped from ids, so "<42>" becomes "42".
                try {
                    TableSelectionDataMapping fieldValue = new TableSelectionDataMapping();
                    JsonObject mappingObject = jsonElement.getAsJsonObject();

                    fieldValue.setFieldId(mappingObject.get("dataSourceField")
                            .getAsString()
                            .replace("<", "").replace(">", ""));

                    // FRAME controls take the input id from controlId, and every other type,
                    // INVISIBLE included, reads inputField. A missing key leaves the input id
                    // unset rather than failing.
                    switch (getControlType()) {
                        case FRAME:
                            JsonElement controlId = mappingObject.get("controlId");
                            if (controlId != null) {
                                fieldValue.setInputFieldId(controlId.getAsString()
                                        .replace("<", "")
                                        .replace(">", ""));
                            }
                            break;
                        default:
                            JsonElement inputField = mappingObject.get("inputField");
                            if (inputField != null) {
                                fieldValue.setInputFieldId(inputField.getAsString()
                                        .replace("<", "")
                                        .replace(">", ""));
                            }
                    }

                    JsonElement needSubmit = mappingObject.get("needSubmit");
                    if (needSubmit != null) {
                        fieldValue.setSubmit(needSubmit.getAsInt() == 1);
                    }
                    JsonElement submitDataSourceField = mappingObject.get("submitDataSourceField");
                    if (submitDataSourceField != null) {
                        fieldValue.setSubmitFieldId(submitDataSourceField.getAsString()
                                .replace("<", "")
                                .replace(">", ""));
                    }
                    fields.add(fieldValue);
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }

        JsonArray fieldsMappingArray = childJsonControl.getAsJsonArray("fieldsMapping");
        if (fieldsMappingArray != null) {
            for (JsonElement jsonElement : fieldsMappingArray) {
                try {
                    TableSelectionDataMapping fieldValue = new TableSelectionDataMapping();
                    JsonObject mappingObject = jsonElement.getAsJsonObject();
                    fieldValue.setFieldId(mappingObject.get("dataSourceField")
                            .getAsString()
                            .replace("<", "").replace(">", ""));
                    // Here inputField is required and kept as written, brackets included, unlike
                    // in the dataMapping branch above.
                    fieldValue.setInputFieldId(mappingObject.get("inputField").getAsString());
                    fields.add(fieldValue);
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }

        // Reset before reading, so a repeated fromJson without the key clears an earlier true;
        // selectAllOnLoad and disablePaging follow the same pattern.
        allowCreateNewRows = false;
        if(childJsonControl.has("allowCreateNewRows")) {
            JsonElement allowCreateNewRowsElm = childJsonControl.get("allowCreateNewRows");
            allowCreateNewRows = allowCreateNewRowsElm.getAsInt() == 1;
            Log.d(TAG, "allowCreateNewRows: " + allowCreateNewRowsElm.getAsInt());
        }

        selectAllOnLoad = false;
        if(childJsonControl.has("selectedByDefault")) {
            selectAllOnLoad = childJsonControl.get("selectedByDefault").getAsInt() == 1;
        }

        disablePaging = false;
        if(childJsonControl.has("showAll")) {
            disablePaging = childJsonControl.get("showAll").getAsInt() == 1;
        }

        JsonElement listTitle = childJsonControl.get("listTitle");
        String controlLabel;
        if(listTitle != null) {
            controlLabel = listTitle.getAsString();
        } else {
            controlLabel = "";
        }
        // A missing listTitle sets an empty label instead of keeping an earlier one, and the
        // navigation bar title below works the same way, while name is set only when present.
        setLabel(controlLabel);
        
        JsonElement initNavigationBarTitle = childJsonControl.get("initNavigationBarTitle");
        setTitle(initNavigationBarTitle != null ? initNavigationBarTitle.getAsString() : "");

        JsonElement name = childJsonControl.get("name");
        if (name != null) {
            setName(name.getAsString());
        }
    }
    
    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public List<TableSelectionDataMapping> getFields() {
        return fields;
    }

    public int getSubmitDataSourceId() {
        return submitDataSourceId;
    }

    public boolean isAllowCreateNewRows() {
        return allowCreateNewRows;
    }

    public boolean isSelectAllOnLoad() {
        return selectAllOnLoad;
    }

    @Override
    public int getCheckboxPosition() {
        // Maps the checkbox side to 1 for right and to 0 for left or unspecified.
        return (isRightCheckBox) ? 1 : 0;
    }

}
