package com.solrafen.norranex.payments;

/**
 * Charges a payment through a payment gateway.
 */
public interface ChargeService<T extends PaymentConfirmation> {

    T charge(PaymentDetails paymentDetails) throws Exception;
}
