/*
 * Builds a full-screen data entry form for an advanced control's data source, with one page that
 * holds a label and an input for each field that is neither hidden nor part of a relationship.
 * getControl must run before getPages, because it fills the control list that the page wraps.
 * Generated controls are stored in the config's control map by id and reused when a later form
 * builds the same ids. The submit action is made lazily from the submission type, and after a
 * submit the form closes.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedControlAction;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.PhotoInput;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.relationship.RelationshipUtils;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdvancedControlDefaultForm extends BaseDynamicUniversalForm implements DynamicControl {
    /**
     * Supplies the data source id for the field layout and is handed to AdvancedControlAction.from
     * when the action is built.
     */
    private AdvancedControl advancedControl;
    private NorranexFrame frame;
    /**
     * Null until the first getControl call; after that it holds the label and input pairs in field
     * order and is never regenerated for this instance.
     */
    private List<Control> controls;
    /**
     * Built on first use by either getActions or getDataSourceAction, and then shared by both.
     */
    private FormAction action;
    private DataSourceEnums.SubmissionType submissionType;
    /**
     * Prefix for every generated control id, which takes the forms controlId-fieldId-label and
     * controlId-fieldId-input.
     */
    private String controlId;

    public AdvancedControlDefaultForm(AdvancedControl advancedControl, DataSourceEnums.SubmissionType submissionType,
                                      String controlId) {
        this.advancedControl = advancedControl;
        this.submissionType = submissionType;
        this.controlId = controlId;
        init();
    }

    private void init() {
        frame = new NorranexFrame(0, 0, -1, -1);
    }

    /**
     * Any submission type other than ADD, null included, yields the edit action.
     */
    private void initDataSourceAction() {
        // 1 = add action, 2 = edit action
        action = AdvancedControlAction.from(advancedControl,
                submissionType == DataSourceEnums.SubmissionType.ADD ? 1 : 2);
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public List<NorranexPage> getPages() {
        // The page wraps whatever the controls field holds at this moment, so a call before
        // getControl gives a page with a null control list.
        NorranexPage norranexPage = new NorranexPage(getTitle(), controls);
        return Collections.singletonList(norranexPage);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    @Override
    public int getControlViewType() {
        return 1;
    }

    @Override
    public ButtonTheme getTheme() {
        return null;
    }

    @Override
    public Control getControl(Config config) {
        // Generation happens once per instance, so the config from the first call fixes the layout
        // and later calls return this form with the same controls.
        if (controls == null) {
            controls = generateControls(config);
        }

        return this;
    }

    @Override
    public List<FormAction> getActions() {
        if (action == null) {
            initDataSourceAction();
        }

        return Collections.singletonList(action);
    }

    @Override
    public FormAction getDataSourceAction() {
        if (action == null) {
            initDataSourceAction();
        }

        return action;
    }

    @Override
    public boolean isShowSubmitButton() {
        return true;
    }

    @Override
    public boolean isShowClearButton() {
        return true;
    }

    @Override
    public int getSubmitButtonType() {
        return 32;
    }

    @Override
    public UniversalForm.ActionAfterSubmit getActionAfterSubmit() {
        return UniversalForm.ActionAfterSubmit.CLOSE;
    }

    private List<Control> generateControls(Config config) {
        int startX = 50;
        int startY = 50;
        // Controls span the screen minus a 50 unit margin on each side; a 1080 wide screen gives
        // 1080 - 100 = 980.
        int fullWidth = config.getScreenWidth() - startX * 2;

        // The source must be found, because its fields are read right away.
        DataSource dataSource = config.getDataSourceById(getDataSourceId());
        List<DataField> fields = dataSource.getFields();
        List<Control> formControls = new ArrayList<>();

        // Fields that take part in a relationship get no controls, just like hidden fields.
        List<String> relationFieldIdList = RelationshipUtils.getFieldsWithRelations(dataSource);

        // Running vertical position. It grows only when a control is newly built, so controls
        // reused from the config map keep their stored frames and add no height.
        double y = startY;
        for (DataField field : fields) {
            if (!field.isHidden() && !relationFieldIdList.contains(field.getId())) {
                // For controlId form1 and field id 7 this gives form1-7, then form1-7-label and
                // form1-7-input.
                String ctrlId = getControlId() + "-" + field.getId();

                String labelId = ctrlId + "-label";
                // Reuses a previously generated control; the cast requires that anything stored
                // under this id is a NorranexButton.
                NorranexButton labelControl = (NorranexButton) config.getControlById(labelId);
                if (labelControl == null) {
                    labelControl = new NorranexButton();
                    labelControl.setControlId(labelId);

                    NorranexFrame labelFrame = new NorranexFrame(y, startY, fullWidth, -2);
                    // A label takes 23 units, so the first text field's label is built at y 50 and
                    // its input at y 73.
                    y += 23;
                    labelControl.setFrame(labelFrame);

                    // Label wraps the freshly made button, and because it is assigned back to
                    // labelControl, a Label is itself a NorranexButton.
                    Label label = new Label(labelControl);

                    label.setText(field.getName());
                    label.setTextAlignment("left");
                    // Scales the configured base size by the display scale, so a base of 14 at
                    // scale 2.0 gives 28.
                    label.setFontSize(config.getInitTextSize() * config.getScale());
                    label.setColor(NorranexApplication.getAppTheme().getForegroundColor());

                    labelControl = label;
                    // Registering under labelId lets the next generation find and reuse this label
                    // instead of building another.
                    config.addControlToControlMap(labelControl);
                }

                formControls.add(labelControl);

                String inputId = ctrlId + "-input";
                NorranexButton inputControl = (NorranexButton) config.getControlById(inputId);
                if (inputControl == null) {
                    inputControl = new NorranexButton();
                    inputControl.setControlId(inputId);

                    // The type string picks the kind of input, and any type not matched below
                    // falls through to a text input.
                    String fieldType = field.getFieldType();

                    if ("location".equals(fieldType)) {

                        NorranexFrame inputFrame = new NorranexFrame(y, startY, fullWidth, 280);
                        // Tall inputs advance y by their frame height plus 35; if the frame
                        // reports the 280 it was built with, the next label starts 315 units
                        // lower.
                        y += inputFrame.getHeight() + 35;
                        inputControl.setFrame(inputFrame);

                        LocationInput input = new LocationInput(inputControl);

                        input.setLocationFieldId(FieldId.fromDataField(field));

                        inputControl = input;
                    } else if ("boolean".equals(fieldType)) {
                        NorranexFrame inputFrame = new NorranexFrame(y, startY, fullWidth, -2);
                        y += 35;
                        inputControl.setFrame(inputFrame);

                        BooleanInput input = new BooleanInput(inputControl);

                        input.setFieldId(FieldId.fromDataField(field));
                        // The switch shows ON and OFF and stores the strings true and false.
                        input.setYesLabel("ON");
                        input.setNoLabel("OFF");
                        input.setYesValue("true");
                        input.setNoValue("false");

                        inputControl = input;
                    } else if ("image".equals(fieldType)) {

                        NorranexFrame inputFrame = new NorranexFrame(y, startY, fullWidth, 280);
                        y += inputFrame.getHeight() + 35;
                        inputControl.setFrame(inputFrame);

                        PhotoInput input = new PhotoInput(inputControl);

                        input.setFieldId(FieldId.fromDataField(field));
                        // Photo inputs also accept memos.
                        input.setAllowMemos(true);

                        inputControl = input;
                    } else if ("audio".equals(fieldType)) {

                        NorranexFrame inputFrame = new NorranexFrame(y, startY, fullWidth, 280);
                        y += inputFrame.getHeight() + 35;
                        inputControl.setFrame(inputFrame);

                        AudioInput input = new AudioInput(inputControl);

                        input.setFieldId(FieldId.fromDataField(field));

                        inputControl = input;
                    } else if ("video".equals(fieldType)) {

                        NorranexFrame inputFrame = new NorranexFrame(y, startY, fullWidth, 280);
                        y += inputFrame.getHeight() + 35;
                        inputControl.setFrame(inputFrame);

                        VideoInput input = new VideoInput(inputControl);

                        input.setFieldId(FieldId.fromDataField(field));

                        inputControl = input;

                    } else if ("date".equals(fieldType)
                            || "datetime".equals(fieldType)
                            || "time".equals(fieldType)) {

                        NorranexFrame inputFrame = new NorranexFrame(y, startY, fullWidth, -2);
                        y += 35;
                        inputControl.setFrame(inputFrame);

                        DatetimeInput input = new DatetimeInput(inputControl);

                        // Each of the three matched strings selects its own DataType format.
                        if ("date".equals(fieldType)) {
                            input.setFormat(DataType.DATE);
                        } else if ("datetime".equals(fieldType)) {
                            input.setFormat(DataType.DATETIME);
                        } else if ("time".equals(fieldType)) {
                            input.setFormat(DataType.TIME);
                        } else {
                            input.setFormat(DataType.DATE);
                        }

                        input.setFieldId(FieldId.fromDataField(field));

                        inputControl = input;
                    } else {
                        NorranexFrame inputFrame = new NorranexFrame(y, startY, fullWidth, -2);
                        y += 35;
                        inputControl.setFrame(inputFrame);

                        TextInput input = new TextInput(inputControl);

                        input.setFieldId(FieldId.fromDataField(field));
                        // Text inputs start out empty.
                        input.setDefaultValue("");
                        input.setFieldId(FieldId.fromDataField(field));

                        // Only numeric fields switch the text input to NUMBER data; every other
                        // unmatched type keeps the input's default data type.
                        if ("numeric".equals(fieldType)) {
                            input.setDataType(DataType.NUMBER);
                        }
                        inputControl = input;
                    }
                    // One registration covers whichever kind of input the branches above built.
                    config.addControlToControlMap(inputControl);
                }

                formControls.add(inputControl);
            }
        }

        // Labels and inputs alternate, two entries per shown field; a data source with no shown
        // fields yields an empty list.
        return formControls;
    }

    private int getDataSourceId() {
        // Read from the advanced control on each call rather than cached.
        return advancedControl.getDataSourceId();
    }
}
