/*
 * Holds a postal address as a form value. The text value is the comma-joined non-empty address
 * fields. When no address is set or every field is empty, it falls back to the base text. Equality
 * and hashing add the address to the base value's fields. The nested Address is a chainable,
 * serializable holder whose six fields start as empty strings.
 */
package com.solrafen.norranex.values;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class SAddressInputValue extends SValue {
    Address address;
    private final String TAG = SAddressInputValue.class.getSimpleName();

    public SAddressInputValue(String controlId) {
        super(controlId);
    }

    @Override
    public SAddressInputValue clone(String newControlId) {
        SAddressInputValue cloned = new SAddressInputValue(newControlId);
        // copyTo assigns the same Address object to the clone, so both values share it, and a
        // later setter call on that Address shows in both.
        copyTo(cloned);
        return cloned;
    }

    protected final void copyTo(SAddressInputValue other) {
        super.copyTo(other);
        other.address = address;
    }

    @Override
    public String getTextValue() {
        // When isEmpty is true the address may be null, so composeAddressString is only reached
        // with a non-null, non-empty address.
        return isEmpty() ? super.getTextValue() : address.composeAddressString();
    }

    @Override
    public boolean isEmpty() {
        // A fresh Address counts as empty because every field starts as "".
        return address == null || address.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SAddressInputValue sValue = (SAddressInputValue) o;

        // Two null addresses are equal here, while a null and a non-null one are not.
        if (address != null ? !address.equals(sValue.address) : sValue.address != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (address != null ? address.hashCode() : 0);
        return result;
    }

    /**
     * Setters return this, so an address can be built in one chained expression; equals and
     * hashCode cover all six fields.
     */
    public static class Address implements Serializable {
        String line1 = "";
        String line2 = "";
        String city = "";
        String state = "";
        String country = "";
        String zip = "";

        public Address() {}

        public String getLine1() {
            return line1;
        }

        public String getLine2() {
            return line2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        public String getZip() {
            return zip;
        }

        /**
         * Set addressLine1.
         *
         * @param addressLine1 house
         * @return builder pattern self
         */
        public Address setline1(String addressLine1) {
            this.line1 = addressLine1;
            return this;
        }

        /**
         * Set addressLine2.
         *
         * @param addressLine2 apartment
         * @return builder pattern self
         */
        public Address setline2(String addressLine2) {
            this.line2 = addressLine2;
            return this;
        }

        /**
         * Set addressCity.
         *
         * @param city address city
         * @return builder pattern self
         */
        public Address setCity(String city) {
            this.city = city;
            return this;
        }

        /**
         * Set addressState.
         *
         * @param state address state
         * @return builder pattern self
         */
        public Address setState(String state) {
            this.state = state;
            return this;
        }

        /**
         * Set addressCountry.
         *
         * @param country the country
         * @return builder pattern self
         */
        public Address setCountry(String country) {
            this.country = country;
            return this;
        }

        /**
         * Set zip.
         *
         * @param zip the zip
         * @return builder pattern self
         */
        public Address setZip(String zip) {
            this.zip = zip;
            return this;
        }

        public String composeAddressString() {
            // Appends the non-empty fields in the order line1, line2, city, state, country, zip.
            // It puts ", " before a field only once something is already written. For example,
            // line1 "L1", city "C" and zip "Z" with the rest empty give "L1, C, Z", with no
            // leading or doubled separators.
            StringBuilder addressBuilder = new StringBuilder();
            if (!line1.isEmpty()) {
                addressBuilder.append(line1);
            }
            if (!line2.isEmpty()) {
                if (addressBuilder.length() > 0) addressBuilder.append(", ");
                addressBuilder.append(line2);
            }
            if (!city.isEmpty()) {
                if (addressBuilder.length() > 0) addressBuilder.append(", ");
                addressBuilder.append(city);
            }
            if (!state.isEmpty()) {
                if (addressBuilder.length() > 0) addressBuilder.append(", ");
                addressBuilder.append(state);
            }
            if (!country.isEmpty()) {
                if (addressBuilder.length() > 0) addressBuilder.append(", ");
                addressBuilder.append(country);
            }
            if (!zip.isEmpty()) {
                if (addressBuilder.length() > 0) addressBuilder.append(", ");
                addressBuilder.append(zip);
            }
            return addressBuilder.toString();
        }

        public boolean isEmpty() {
            // StringUtils.isEmpty treats null and "" alike, so a field set to null also counts as
            // empty here.
            return StringUtils.isEmpty(this.line1)
                && StringUtils.isEmpty(this.line2)
                && StringUtils.isEmpty(this.city)
                && StringUtils.isEmpty(this.state)
                && StringUtils.isEmpty(this.country)
                && StringUtils.isEmpty(this.zip);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Address address = (Address) o;

            if (!line1.equals(address.line1)) return false;
            if (!line2.equals(address.line2)) return false;
            if (!city.equals(address.city)) return false;
            if (!state.equals(address.state)) return false;
            if (!country.equals(address.country)) return false;
            if (!zip.equals(address.zip)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the standard 31-multiplier combination over the same six fields that equals
            // compares, so equal addresses hash alike.
            int result = line1.hashCode();
            result = 31 * result + line2.hashCode();
            result = 31 * result + city.hashCode();
            result = 31 * result + state.hashCode();
            result = 31 * result + country.hashCode();
            result = 31 * result + zip.hashCode();
            return result;
        }
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Returns this for chaining; passing null makes the value empty.
     */
    public SAddressInputValue setAddress(Address address) {
        this.address = address;
        return this;
    }
}
