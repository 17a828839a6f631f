/*
 * Builds, on first request, a button that holds an initialised card list, with the card input's id
 * plus _card_list as its id and the list's title. getControl creates the button under a lock and
 * caches it, so later calls return the same button. initializeControl runs the list's init and
 * registers the list in the config under its own id before wrapping it.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexButton;

public class AdvancedCardListWrapper implements DynamicControl {
    private Control control;
    private final Object controlLocker = new Object();
    private CardInput cardInput;
    private AdvancedCardList cardList;

    public AdvancedCardListWrapper(CardInput cardInput, AdvancedCardList cardList) {
        this.cardInput = cardInput;
        this.cardList = cardList;
    }

    public String getControlId() {
        return cardInput.getControlId() + "_card_list";
    }

    @Override
    public Control getControl(Config config) {
        if (control == null) {
            synchronized (controlLocker) {
                if (control == null) {
                    control = initializeControl(config);
                }
            }
        }
        return control;
    }

    private Control initializeControl(Config config) {
        cardList.init(cardInput, config);
        config.addDynamicControl(cardList.getControlId(), cardList);
        NorranexButton wrapper = new NorranexButton();
        wrapper.setControl(cardList);
        wrapper.setTitle(cardList.getTitle());
        wrapper.setControlId(getControlId());
        return wrapper;
    }
}
