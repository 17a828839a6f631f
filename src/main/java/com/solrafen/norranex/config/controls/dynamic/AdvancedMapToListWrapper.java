/*
 * Builds, on the first request, a button that opens an AdvancedMapLocationList for a map control,
 * and registers that list with the config as a dynamic control under the list's own id. Later
 * calls return the same button.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexButton;

public class AdvancedMapToListWrapper implements DynamicControl {

    private Control control;
    private final Object controlLocker = new Object();
    private AdvancedMapControl mapControl;

    public AdvancedMapToListWrapper(AdvancedMapControl mapControl) {
        this.mapControl = mapControl;
    }

    /**
     * The button receives this same id, so map id m12 gives map-to-list-wrapperm12.
     */
    public String getControlId() {
        return "map-to-list-wrapper" + mapControl.getControlId();
    }

    @Override
    public Control getControl(Config config) {
        // Only the config from the first call is used; later configs are ignored.
        if (control == null) {
            // The second null check under the lock stops concurrent first calls from building and
            // registering two lists.
            synchronized (controlLocker) {
                if (control == null) {
                    control = initializeControl(config);
                }
            }
        }
        return control;
    }

    private Control initializeControl(Config config) {
        NorranexButton wrapper = new NorranexButton();
        AdvancedMapLocationList mapLocationList = new AdvancedMapLocationList(mapControl);
        // Registering before the button is returned makes the list reachable from the config by
        // its id.
        config.addDynamicControl(mapLocationList.getControlId(), mapLocationList);
        wrapper.setControl(mapLocationList);
        wrapper.setTitle(mapControl.getTitle());
        wrapper.setControlId("map-to-list-wrapper" + mapControl.getControlId());
        return wrapper;
    }


}
