/*
 * Immutable pair of payment id and currency name, built by Xinyd.init from the platform's
 * payment_methods and looked up by id in XinydUtils.
 */
package com.bravalio.platform.android.model;

public class PaymentMethod {
    private final int payment_id;
    private final String currency_name;

    public PaymentMethod(int payment_id, String currency_name) {
        this.payment_id = payment_id;
        this.currency_name = currency_name;
    }

    public int getPayment_id() {
        return payment_id;
    }

    public String getCurrency_name() {
        return currency_name;
    }
}
