/*
 * Holds the raw card number, CVC, expiry and billing address that StripePayment turns into token
 * parameters, plus a saved-card id that StripeChargeService checks to choose between a new token
 * and a stored card. Every string field starts as an empty string and both expiry fields start at
 * zero, so a default card reads as blank rather than null. The string forms of the expiry setters
 * parse their input and fall back to zero instead of throwing. The copy constructor takes every
 * CreditCardImpl value except the remember flag.
 */
package com.solrafen.norranex.payments.stripe;

import android.util.Log;

import com.solrafen.norranex.payments.CreditCardImpl;
import com.stripe.model.StripeObject;

/**
 * Class to work with credit card data used to create Stripe tokens.
 */
public class StripeCard extends StripeObject implements CreditCardImpl {
    private static final String TAG = StripeCard.class.getSimpleName();
    private String number = "";
    private String cvc = "";
    private int expMonth = 0;
    private int expYear = 0;
    private String cardholderName = "";
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String addressCity = "";
    private String addressState = "";
    private String addressZip = "";
    private String addressCountry = "";
    private boolean rememberCard = false;
    /**
     * Empty means no saved card, and StripeChargeService then creates a fresh token from the
     * fields above. Any other value is sent as the stored card id, and the card fields are not
     * used.
     */
    private String cardId = "";

    public StripeCard() {
        super();
    }

    /**
     * Copies each value from the given card as that card returns it. rememberCard is not read from
     * the source and stays false.
     */
    public StripeCard(CreditCardImpl creditCard) {
        this.number = creditCard.getNumber();
        this.cvc = creditCard.getCVC();
        this.expMonth = creditCard.getExpMonth();
        this.expYear = creditCard.getExpYear();
        this.cardholderName = creditCard.getCardholderName();
        this.addressLine1 = creditCard.getAddressLine1();
        this.addressLine2 = creditCard.getAddressLine2();
        this.addressCity = creditCard.getAddressCity();
        this.addressState = creditCard.getAddressState();
        this.addressZip = creditCard.getAddressZip();
        this.addressCountry = creditCard.getAddressCountry();
        this.cardId = creditCard.getCardId();
    }

    /**
     * See {@link #setNumber(String)}
     * @return A credit card number
     */
    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Sets the credit card number.
     * @param number A credit card number
     */
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getCVC() {
        return cvc;
    }
    public void setCVC(String cvc) {
        this.cvc = cvc;
    }

    @Override
    public int getExpMonth() {
        return expMonth;
    }

    /**
     * Sets expiration month by string value
     * @param expMonth
     */
    public void setExpMonth(String expMonth) {
        // Integer.parseInt does no trimming or range check, so "07" gives 7 and "13" is stored as
        // 13. Input such as " 7", "ab" or a null argument throws NumberFormatException, which is
        // logged and turns into month 0.
        int val;
        try {
            val = Integer.parseInt(expMonth);
        } catch (NumberFormatException ex) {
            Log.e(TAG, ex.getMessage());
            val = 0;
        }
        this.expMonth = val;
    }

    /**
     * Sets expiration month by integer value
     * @param expMonth
     */
    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    @Override
    public int getExpYear() {
        return expYear;
    }

    /**
     * Sets expiration year by string value
     * @param expYear
     */
    public void setExpYear(String expYear) {
        // Uses the same parsing as the month, so "30" is stored as 30 with no widening of short
        // years. Any text that fails to parse stores 0.
        int val;
        try {
            val = Integer.parseInt(expYear);
        } catch (NumberFormatException ex) {
            Log.e(TAG, ex.getMessage());
            val = 0;
        }
        this.expYear = val;
    }
    /**
     * Sets expiration year by integer value
     * @param expYear
     */
    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    @Override
    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    @Override
    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    @Override
    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    @Override
    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    @Override
    public String getAddressZip() {
        return addressZip;
    }

    public void setAddressZip(String addressZip) {
        this.addressZip = addressZip;
    }

    @Override
    public String getAddressState() {
        return addressState;
    }

    public void setAddressState(String addressState) {
        this.addressState = addressState;
    }

    @Override
    public String getAddressCountry() {
        return addressCountry;
    }

    public void setAddressCountry(String addressCountry) {
        this.addressCountry = addressCountry;
    }

    /**
     * Only set and read here. The copy constructor and hashMapFromCard leave this flag out, so it
     * never reaches the token parameters.
     */
    public boolean isRememberCard() {
        return rememberCard;
    }

    public void setRememberCard(boolean rememberCard) {
        this.rememberCard = rememberCard;
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

}
