/*
 * Holds a payment card as a form value. The text value shown is just the card number, while
 * setTextValue parses a four-part string joined by "&" into a new CreditCard. The value counts as
 * empty unless its card has a number, CVC, month and year. Equality and hashing compare the card
 * on those four fields only. The nested CreditCard implements CreditCardImpl with chainable
 * setters.
 */
package com.solrafen.norranex.values;

import android.util.Log;

import com.solrafen.norranex.payments.CreditCardImpl;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class SCardInputValue extends SValue {
    private CreditCard creditCard;

    public SCardInputValue() {
    }

    public SCardInputValue(String controlId) {
        super(controlId);
    }

    @Override
    public String getTextValue() {
        // Returns "" whenever isEmpty holds, so creditCard is never dereferenced while null.
        return isEmpty() ? "" : creditCard.getNumber();
    }

    @Override
    public SCardInputValue clone(String newControlId) {
        SCardInputValue cloned = new SCardInputValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    protected final void copyTo(SCardInputValue other) {
        super.copyTo(other);
        // The clone shares the same CreditCard object.
        other.creditCard = creditCard;
    }

    @Override
    public void setTextValue(String value) {
        // Replaces the card on every call; a string that does not parse still installs a blank
        // card, so the value becomes empty.
        setCreditCard(CreditCard.parseTextValue(value));
    }

    @Override
    public boolean isEmpty() {
        // Empty means no card, or a card missing any of number, CVC, month or year.
        return creditCard == null || creditCard.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SCardInputValue sValue = (SCardInputValue) o;

        if (creditCard != null ? !creditCard.equals(sValue.creditCard) : sValue.creditCard != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (creditCard != null ? creditCard.hashCode() : 0);
        return result;
    }

    /**
     * Card data in the shape CreditCardImpl reads. Number and CVC start null, the other strings
     * start as "", and month and year start at 0, so a new card is empty.
     */
    public static class CreditCard implements CreditCardImpl, Serializable {
        private static final String TAG = CreditCard.class.getSimpleName();
        /**
         * Separator used by parseTextValue. String.split treats it as a regex, and "&" has no
         * special meaning there.
         */
        public static final String dividerSign = "&";

        private String brand = "";
        private String cardId = "";
        private String number;
        private int expMonth = 0;
        private int expYear = 0;
        private String cvc;

        private String addressLine1 = "";
        private String addressLine2 = "";
        private String addressCity = "";
        private String addressState = "";
        private String addressCountry = "";
        private String addressZip = "";

        private String cardholderName = "";

        public CreditCard setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        public CreditCard setCardId(String cardId) {
            this.cardId = cardId;
            return this;
        }

        public CreditCard setNumber(String number) {
            this.number = number;
            return this;
        }

        public CreditCard setExpMonth(int expMonth) {
            this.expMonth = expMonth;
            return this;
        }

        /**
         * A non-numeric or null string leaves the month at 0, which marks the card empty; for
         * example, "07" gives 7 and "July" gives 0.
         */
        public CreditCard setExpMonth(String expMonth) {
            int month = 0;
            try {
                month = Integer.parseInt(expMonth);
            } catch (NumberFormatException nfe) {
                // do nothing
            }
            this.expMonth = month;
            return this;
        }

        public CreditCard setExpYear(int expYear) {
            this.expYear = expYear;
            return this;
        }

        /**
         * Same rule as the month: "30" gives 30, and anything non-numeric gives 0.
         */
        public CreditCard setExpYear(String expYear) {
            int year = 0;
            try {
                year = Integer.parseInt(expYear);
            } catch (NumberFormatException nfe) {
                // do nothing
            }
            this.expYear = year;
            return this;
        }

        public CreditCard setCvc(String cvc) {
            this.cvc = cvc;
            return this;
        }

        public CreditCard setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
            return this;
        }

        public CreditCard setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
            return this;
        }

        public CreditCard setAddressCity(String addressCity) {
            this.addressCity = addressCity;
            return this;
        }

        public CreditCard setAddressState(String addressState) {
            this.addressState = addressState;
            return this;
        }

        public CreditCard setAddressCountry(String addressCountry) {
            this.addressCountry = addressCountry;
            return this;
        }

        public CreditCard setAddressZip(String addressZip) {
            this.addressZip = addressZip;
            return this;
        }

        public CreditCard setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
            return this;
        }

        public String getBrand() {
            return brand;
        }

        @Override
        public String getNumber() {
            return number;
        }

        @Override
        public int getExpMonth() {
            return expMonth;
        }

        @Override
        public int getExpYear() {
            return expYear;
        }

        @Override
        public String getCVC() {
            return cvc;
        }

        @Override
        public String getCardholderName() {
            return cardholderName;
        }

        @Override
        public String getAddressLine1() {
            return addressLine1;
        }

        @Override
        public String getAddressLine2() {
            return addressLine2;
        }

        @Override
        public String getAddressCity() {
            return addressCity;
        }

        @Override
        public String getAddressState() {
            return addressState;
        }

        @Override
        public String getAddressZip() {
            return addressZip;
        }

        @Override
        public String getAddressCountry() {
            return addressCountry;
        }

        @Override
        public String getCardId() {
            return cardId;
        }

        public boolean isEmpty() {
            // Any one missing part makes the card empty; the address, brand, cardholder name and
            // card id play no part.
            return StringUtils.isEmpty(number)
                    || StringUtils.isEmpty(cvc)
                    || expMonth == 0
                    || expYear == 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CreditCard creditCard = (CreditCard) o;

            // Compares only expiry month, year, number and CVC. Brand, card id, holder name and
            // address are ignored, so cards that differ only there are equal.
            if (expMonth != creditCard.expMonth) return false;
            if (expYear != creditCard.expYear) return false;
            if (number != null ? !number.equals(creditCard.number) : creditCard.number != null)
                return false;
            if (cvc != null ? !cvc.equals(creditCard.cvc) : creditCard.cvc != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields equals compares, so equal cards get equal hashes.
            int result = number != null ? number.hashCode() : 0;
            result = 31 * result + (cvc != null ? cvc.hashCode() : 0);
            result = 31 * result + expMonth;
            result = 31 * result + expYear;
            return result;
        }

        public static CreditCard parseTextValue(String value) {
            CreditCard result = new CreditCard();
            // An empty string gives a blank card with null number and CVC, which isEmpty reports
            // as empty.
            if (!value.isEmpty()) {
                // Expects number&year&month&cvc in that order; for example, "N&30&7&C" gives
                // number "N", year 30, month 7 and CVC "C". split drops trailing empty parts, so
                // "N&30&7&" yields three parts and is rejected.
                String[] parts = value.split(CreditCard.dividerSign);
                if (parts.length == 4) {
                    result.setNumber(parts[0]);
                    result.setExpYear(parts[1]);
                    result.setExpMonth(parts[2]);
                    result.setCvc(parts[3]);
                } else {
                    // Any other part count leaves the card blank and only writes a debug log line.
                    Log.d(TAG, "Can not parse credit card from string");
                }
            }
            return result;
        }

    }
}
