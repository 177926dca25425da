/*
 * Builds the "payment_fail" BI event for a failed purchase. Its keys mirror the payment event's,
 * but fail_type and error_original take the places of product_type and transaction_id. It is
 * tagged Custom even though its name and keys are fixed here.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

/**
 * The custom "payment_fail" event of a failed purchase.
 */
public class BiPaymentFailCustomEvent extends BiBaseEvent {

    public BiPaymentFailCustomEvent(String amount, String currency, String iapName,
                                    String paymentType, String productName, String productId,
                                    String failType, String virtualCurrency, String iapId,
                                    String iapType, String errorOriginal) {
        super("payment_fail", EventTag.Custom);
        // A null argument removes its key rather than storing null, so unknown failure details are
        // simply absent from the event.
        try {
            properties.put("amount", amount);
            properties.put("currency", currency);
            properties.put("iap_name", iapName);
            properties.put("payment_type", paymentType);
            properties.put("product_name", productName);
            properties.put("product_id", productId);
            properties.put("fail_type", failType);
            properties.put("virtual_currency", virtualCurrency);
            properties.put("iap_id", iapId);
            properties.put("iap_type", iapType);
            properties.put("error_original", errorOriginal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
