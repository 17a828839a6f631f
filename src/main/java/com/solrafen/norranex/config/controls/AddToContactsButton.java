/*
 * Button that holds field ids and values for adding a contact: name, address, phone, email,
 * company and home page. Every value and field id starts as an empty string, so getters return ""
 * until a setter has run.
 */
package com.solrafen.norranex.config.controls;

public class AddToContactsButton extends NorranexButton {

    /**
     * Each value pairs with a matching FieldId; both start as "" so the getters return null only
     * if a setter stored null.
     */
    private String name = "";
    private String nameFieldId = "";
    private String address = "";
    private String addressFieldId = "";
    private String phone = "";
    private String phoneFieldId = "";
    private String email = "";
    private String emailFieldId = "";
    private String company = "";
    private String companyFieldId = "";
    private String homePage = "";
    private String homePageFieldId = "";

    /**
     * The given button goes to the superclass constructor; the contact fields keep their empty
     * defaults.
     */
    public AddToContactsButton(final NorranexButton button) {
        super(button);
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public String getNameFieldId() {
        return nameFieldId;
    }

    public void setNameFieldId(String nameFieldId) {
        this.nameFieldId = nameFieldId;
    }

    public String getAddressFieldId() {
        return addressFieldId;
    }

    public void setAddressFieldId(String addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public String getCompanyFieldId() {
        return companyFieldId;
    }

    public void setCompanyFieldId(String companyFieldId) {
        this.companyFieldId = companyFieldId;
    }

    /**
     * Only stores the id; setting it does not change the homePage value.
     */
    public void setHomePageFieldId(String homePageFieldId) {
        this.homePageFieldId = homePageFieldId;
    }
}
