/*
 * Default click action for form buttons: it builds a form value for the target control, links it
 * to the form value the click came from, and pushes it to the form manager. When the source value
 * has a datasource item, the new form gets an empty child of that item; otherwise it gets a fresh
 * empty item. Subclasses read the stored id and value through the protected getters and call
 * execute() for this default behavior.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.values.SFormValue;

public class SFormButtonClick implements Executor {
    private static final String TAG = SFormButtonClick.class.getSimpleName();

    private String controlId;
    private SFormValue formValue;
    /**
     * Optional; it stays null when the two-argument constructor is used, and it is copied onto the
     * new form value.
     */
    private String key;

    public SFormButtonClick(String controlId, SFormValue formValue, String key) {
        this(controlId, formValue);
        this.key = key;
    }

    public SFormButtonClick(String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    protected String getControlId() {
        return controlId;
    }

    protected SFormValue getFormValue() {
        return formValue;
    }

    @Override
    public void execute() {
        // This path always pushes with the DEFAULT navigation action.
        FormManager.NavigationAction action = FormManager.NavigationAction.DEFAULT;
        SFormValue value = new SFormValue(controlId);
        // With a null source value, the new value gets no datasource item, parent, parent control
        // id or key.
        if (formValue != null) {
            if (formValue.getDatasourceItem() != null) {
                value.setDatasourceItem(DatasourceItem.createEmptyChild(formValue.getDatasourceItem(), null));
            } else {
                value.setDatasourceItem(DatasourceItem.createEmpty());
            }

            value.setParentValue(formValue);
            value.addControlValue(formValue);
            value.setParentControlId(formValue.getControlId());
            value.setKey(key);
        }
        Control control = NorranexApplication.getConfig().getControlById(getControlId());
        boolean isContainer = control instanceof UniversalForm
                || control.isControlContainer();
        // Only non-container targets, meaning neither a UniversalForm nor a control flagged as a
        // container, count toward the interstitial ad counter.
        if (!isContainer) {
            InterstitialAdSettings adSettings = NorranexApplication.getConfig().getInterstitialAdSettings();
            if (adSettings != null) {
                if (adSettings.isShowAdsOnCustomButtonViews()) {
                    // Bumps the application-wide counter by one for each qualifying view, for
                    // example from 2 to 3, and only when ad settings exist and allow ads on custom
                    // button views.
                    int adBoundsCount = NorranexApplication.getInstance().getAdBoundsCount();
                    NorranexApplication.getInstance().setAdBoundsCount(++adBoundsCount);
                }
            }
        }
        // Payment controls are pushed for a result, while every other control uses a plain push.
        if (control instanceof PaymentControl) {
            NorranexApplication.getFormManager().pushFormForResult(value, action);
        } else {
            NorranexApplication.getFormManager().pushForm(value, action);
        }
    }
}
