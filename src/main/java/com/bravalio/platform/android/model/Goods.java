/*
 * Immutable description of one purchasable item: its price as a double, the payment method id it
 * is charged through, its product id and a free-form extra string; PaymentBaseFragment shows one
 * button per Goods.
 */
package com.bravalio.platform.android.model;

public class Goods {
    private final double pay_amount;
    private final int payment_id;
    private final String product_id;
    private final String extra;

    public Goods(double pay_amount, int payment_id, String product_id, String extra) {
        this.pay_amount = pay_amount;
        this.payment_id = payment_id;
        this.product_id = product_id;
        this.extra = extra;
    }

    public double getPay_amount() {
        return pay_amount;
    }

    public int getPayment_id() {
        return payment_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getExtra() {
        return extra;
    }
}
