// Stand-in for Play Billing's AcknowledgePurchaseResponseListener: hears that a purchase was acknowledged.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
