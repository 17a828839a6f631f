/*
 * Updates a stored payment card. A card that already has an id triggers the superclass edit
 * command; otherwise a card marked to be remembered is added. If the outcome is absent or
 * successful, the card's values overwrite the form's datasource record, found by its datasource id
 * and primary key. The update's outcome becomes the task's action result and finished flag.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.values.SFormValue;

import java.util.Map;

public class EditCardInStripeTask extends SendToStripeTask {

    private ActionResult acResult = new ActionResult();

    public EditCardInStripeTask(Config config, FormAction formAction, SFormValue formValue) {
        super(config, formAction, formValue);
    }

    @Override
    void sendCardToStripe() {
        editCardInStripe();
    }

    private void editCardInStripe() {
        boolean liveMode = config.getPaymentSettings().isLiveMode();
        if (!stripeCard.getCardId().isEmpty()) {
            performEditCardCommand(liveMode);
        } else if (stripeCard.isRememberCard()) {
            performAddCardCommand(liveMode);
        }
        // A failed remote command skips the datasource update and keeps its own result.
        if (getResult() == null || getResult().isSuccess()) {
            editCardInDatasource();
        }
    }

    private void editCardInDatasource() {
        DatasourceItem datasourceItem = formValue.getDatasourceItem();
        Map<String, String> datasourceUpdateMap = getDatasourceValues();
        try {
            DataSourceAddResult addResult = DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(), datasourceItem.getPrimaryKey(), datasourceUpdateMap);
            boolean isError = !addResult.isSuccess();
            if (isError) acResult.setResult("Add card error");
            acResult.setSuccess(!isError);
            setSuccessfullyFinished(!isError);
        } catch (Exception e) {
            acResult.setResult("Add card error");
            acResult.setSuccess(false);
            setSuccessfullyFinished(false);
        }
        setActionResult(acResult);
    }

}
