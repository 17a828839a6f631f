/*
 * Controls exposing a payment field type string implement this single-method interface.
 */
package com.solrafen.norranex.config.controls;

public interface HasPaymentField {

    String getPaymentFieldType();
}
