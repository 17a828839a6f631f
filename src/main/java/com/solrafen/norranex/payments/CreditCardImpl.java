package com.solrafen.norranex.payments;

/**
 * A credit card: a new one typed in, or one saved with the gateway (then it has a card id).
 */
public interface CreditCardImpl {

    String getNumber();

    String getCVC();

    int getExpMonth();

    int getExpYear();

    String getCardholderName();

    String getAddressLine1();

    String getAddressLine2();

    String getAddressCity();

    String getAddressState();

    String getAddressZip();

    String getAddressCountry();

    /**
     * @return the gateway's id of a saved card, "" for a new card
     */
    String getCardId();
}
