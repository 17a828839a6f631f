/*
 * Adds a payment card. When the card has no id and is marked to be remembered, the superclass
 * add-card command runs first. Then, if that left no result or a successful one, the card's values
 * are written as a new datasource record. The outcome is stored as the task's action result and
 * finished flag.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.values.SFormValue;

import java.util.Map;

public class AddStripeCardTask extends SendToStripeTask {

    private ActionResult acResult = new ActionResult();

    public AddStripeCardTask(Config config, FormAction formAction, SFormValue formValue) {
        super(config, formAction, formValue);
    }

    @Override
    void sendCardToStripe() {
        addCardToStripe();
    }

    private void addCardToStripe() {
        boolean liveMode = config.getPaymentSettings().isLiveMode();
        // Only a card with an empty id that is marked to be remembered is sent; any other card
        // goes straight to the datasource step.
        if (stripeCard.getCardId().isEmpty() && stripeCard.isRememberCard()) {
            performAddCardCommand(liveMode);
        }
        // A null result and a successful one both let the record be written; a failed result ends
        // the method and is left in place.
        if (getResult() == null || getResult().isSuccess()) {
            addCardToDatasource();
        }
    }

    private void addCardToDatasource() {
        Map<String, String> datasourceUpdateMap = getDatasourceValues();
        try {
            DataSourceAddResult addResult = DataSourceManager.getInstance().add(-5, datasourceUpdateMap);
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
