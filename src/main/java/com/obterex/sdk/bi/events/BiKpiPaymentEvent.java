/*
 * Builds the core "payment" BI event for a successful purchase. It copies each of the eleven
 * purchase strings into the event's properties under a snake_case key. Being tagged Core, it is
 * kept apart from game-named custom events.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

/**
 * The core "payment" event of a successful purchase.
 */
public class BiKpiPaymentEvent extends BiBaseEvent {

    public BiKpiPaymentEvent(String amount, String currency, String iapName, String paymentType,
                             String productName, String productId, String productType,
                             String virtualCurrency, String iapId, String iapType,
                             String transactionId) {
        super("payment", EventTag.Core);
        // JSONObject.put with a null value removes the key instead of storing null. So any
        // argument passed as null leaves its key out of the event; for example, a null iapId means
        // no "iap_id".
        try {
            properties.put("amount", amount);
            properties.put("currency", currency);
            properties.put("iap_name", iapName);
            properties.put("payment_type", paymentType);
            properties.put("product_name", productName);
            properties.put("product_id", productId);
            properties.put("product_type", productType);
            properties.put("virtual_currency", virtualCurrency);
            properties.put("iap_id", iapId);
            properties.put("iap_type", iapType);
            properties.put("transaction_id", transactionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
