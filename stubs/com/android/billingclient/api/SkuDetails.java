// Stand-in for Play Billing's SkuDetails: a product's currency, price and subscription period, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    /** The ISO 4217 currency code of the price. */
    public String a() {
        return json.optString("price_currency_code");
    }

    /** The formatted price. */
    public String b() {
        return json.optString("price");
    }

    /** The ISO 8601 subscription period, e.g. P1Y. */
    public String d() {
        return json.optString("subscriptionPeriod");
    }
}
