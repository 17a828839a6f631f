/*
 * Wraps an address list in a button whose id is the list's id plus _address_list and whose title
 * is the list's title. The first getControl call that finds no child controls initialises the
 * list, registers it in the config under the list's own id and sets it as this button's control.
 * Later calls return this unchanged.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexButton;

import java.util.List;

public class AdvancedAddressListWrapper extends NorranexButton implements DynamicControl {
    private AdvancedAddressList addressList;

    public AdvancedAddressListWrapper(AdvancedAddressList addressList) {
        this.addressList = addressList;
    }

    @Override
    public String getTitle() {
        return addressList.getTitle();
    }

    @Override
    public String getControlId() {
        return addressList.getControlId() + "_address_list";
    }

    @Override
    public Control getControl(Config config) {
        List<Control> controls = getControls();
        if (controls == null || controls.isEmpty()) {
            Control control = generateControls(config);
            setControl(control);
        }
        return this;
    }

    private Control generateControls(Config config) {
        Control control = addressList.getControl(config);
        config.addDynamicControl(addressList.getControlId(), addressList);
        setControl(addressList);
        return control;
    }
}
