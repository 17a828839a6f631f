/*
 * Shows the current user's addresses as a full-screen list. Each cell is six stacked text labels
 * bound to the Line1, Line2, City, State, Country and Zip fields. The first getControl call runs
 * init, which sizes the labels from the configured text size and scale and registers each label in
 * the config's control map. Init also registers an add form and an update form under ids built
 * from the address input's control id. assignSearchFilter adds a user-id condition to queries
 * whose data source it can find. Sorting, searching, sharing and refresh are off, while add,
 * update and delete are always allowed.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.AdvancedListControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.utils.DataSourceEnums;

import java.util.ArrayList;
import java.util.List;

public class AdvancedAddressList extends AdvancedListControl implements DynamicControl {
    /**
     * Guards init so the cell controls and forms are built and registered only once per instance.
     * It is set only after init returns, so an init that throws runs again on the next call.
     */
    private boolean isInit = false;
    /**
     * Kept apart from the superclass so the empty-data message and both form ids can be read from
     * the address input.
     */
    private AddressInput addressInput;

    public AdvancedAddressList(AddressInput button) {
        super(button);
        addressInput = button;
    }

    @Override
    public Control getControl(Config config) {
        if (!isInit) {
            init(config);
            isInit = true;
        }
        return this;
    }

    /**
     * Derives the layout from the text size. With an initial size of 16 and a scale of 1.5,
     * fontSize is 24, the side margin is 12 and each row is 48, so six rows give a cell height of
     * 288. The cell controls must be set before the height, because the height is counted from
     * them.
     */
    public void init(Config config) {
        int labelColor = config.getAppTheme().getForegroundColor();
        float fontSize = (float) (config.getInitTextSize()
                * config.getScale());
        int offset = Math.round(fontSize / 2);
        int fieldHeight = Math.round(fontSize * 2);
        setCellControls(generateCellControls(offset, fieldHeight, fontSize, labelColor));
        setCellViewHeight(getCellControls().size() * fieldHeight);

        // The forms are registered under the ids returned by getAddFormControlId and
        // getUpdateFormControlId, so the registered ids match the ones the list reports later.
        String addFormControlId = getAddFormControlId();
        config.addDynamicControl(addFormControlId,
                new ListInputAddEditForm(this, addressInput, DataSourceEnums.SubmissionType.ADD, addFormControlId));

        String updateFormControlId = getUpdateFormControlId();
        config.addDynamicControl(updateFormControlId,
                new ListInputAddEditForm(this, addressInput, DataSourceEnums.SubmissionType.UPDATE, updateFormControlId));

        setEmptyDataMessage(addressInput.getEmptyMessage());
    }

    /**
     * Builds one label per address field, each placed one row height below the previous one and
     * spanning the screen width minus the margin on both sides. Every label is added to the
     * config's control map under the list's control id plus a per-field suffix.
     */
    private List<Control> generateCellControls(int offset, int fieldHeight, float fontSize, int labelColor) {
        Config config = NorranexApplication.getConfig();
        List<Control> cellControls = new ArrayList<>();
        String baseControlId = getControlId();

        int topOffset = 0;
        NorranexFrame labelFrame = new NorranexFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
        Label label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_line1_label", "address line 1", FieldId.fromString("Line1"));
        config.addControlToControlMap(label);
        cellControls.add(label);

        topOffset += fieldHeight;
        labelFrame = new NorranexFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
        label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_line2_label", "address line 2", FieldId.fromString("Line2"));
        config.addControlToControlMap(label);
        cellControls.add(label);

        topOffset += fieldHeight;
        labelFrame = new NorranexFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
        label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_city_label", "city", FieldId.fromString("City"));
        config.addControlToControlMap(label);
        cellControls.add(label);

        topOffset += fieldHeight;
        labelFrame = new NorranexFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
        label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_state_label", "state", FieldId.fromString("State"));
        config.addControlToControlMap(label);
        cellControls.add(label);

        topOffset += fieldHeight;
        labelFrame = new NorranexFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
        label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_country_label", "country", FieldId.fromString("Country"));
        config.addControlToControlMap(label);
        cellControls.add(label);

        topOffset += fieldHeight;
        labelFrame = new NorranexFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
        label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_zip_label", "zip code", FieldId.fromString("Zip"));
        config.addControlToControlMap(label);
        cellControls.add(label);
        return cellControls;
    }

    /**
     * Wraps a NorranexButton that carries only the id and frame in a Label, then sets
     * left-aligned, vertically centred text in the given size and colour. setTextFieldId ties the
     * label to the named record field.
     */
    private Label generateLabelControl(NorranexFrame labelFrame, float fontSize, int labelColor, Config config, String controlId, String labelText, FieldId fieldId) {
        NorranexButton labelControl = new NorranexButton();
        labelControl.setControlId(controlId);
        labelControl.setFrame(labelFrame);
        Label label = new Label(labelControl);
        label.setText(labelText);
        label.setTextAlignment("left");
        label.setVerticalAlign("middle");
        label.setFontSize(fontSize);
        label.setColor(labelColor);
        label.setTextFieldId(fieldId);
        return label;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    /**
     * Add, update and delete are permitted unconditionally, with no check against the user.
     */
    @Override
    public boolean isUserHasUpdatePermission() {
        return true;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    @Override
    public boolean isUserHasAddPermission() {
        return true;
    }

    /**
     * Runs the base filter first, then rebuilds the where list. An AND-joined equality condition
     * on the norranex_userid field, compared with the current user's id, is placed ahead of the
     * existing items. If the query's data source id is not found in the config, the query is left
     * as the base filter made it.
     */
    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        super.assignSearchFilter(query);
        DataSource userAddressesDS = NorranexApplication.getConfig().getDataSourceById(query.getDataSourceId());
        if (userAddressesDS != null) {
            List<WhereItem> whereItems = new ArrayList<>();
            DataField userIdField = userAddressesDS.getFieldById("norranex_userid");
            WhereItem whereItem = new WhereItem(userIdField, AdvancedSearchCondition.EQUALS, String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()), "AND");
            whereItems.add(whereItem);
            whereItems.addAll(query.getWhereItems());
            query.setWhereItems(whereItems);
        }
    }

    @Override
    public int getDataSourceId() {
        return -4;
    }

    @Override
    public boolean isShowShareButton() {
        return false;
    }

    @Override
    public boolean isShowRefreshButton() {
        return false;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    /**
     * Read live from the address input, not from the value stored by init.
     */
    @Override
    public String getEmptyDataMessage() {
        return addressInput.getEmptyMessage();
    }

    /**
     * Both form ids are the address input's control id plus a suffix: an input id of addr gives
     * addr_add and addr_update.
     */
    @Override
    public String getAddFormControlId() {
        return addressInput.getControlId() + "_add";
    }

    @Override
    public String getUpdateFormControlId() {
        return addressInput.getControlId() + "_update";
    }
}
