/*
 * Wraps a Play Billing client for one subscription product, built in the constructor with this
 * object as its purchase listener. The query methods rely on the connection that start() opens: a
 * good setup hands control back through onRequeryNeeded, and a bad one reports onPurchaseFailed.
 * Details lookups feed either the purchase screen or the caller's price display, and the purchase
 * screen's outcome arrives later in onPurchasesUpdated. Restore and purchase both pass through
 * isRemoveAds and grantPremium, which store premium in app settings and acknowledge the purchase.
 */
package app.dortenex;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * The yearly "remove ads" subscription through Play Billing. start() connects and then asks the
 * caller what to do next through onRequeryNeeded(): look for an owned subscription
 * (queryInAppPurchases), buy it (querySubscriptionDetails) or show its price (queryDisplayDetails).
 * Premium is stored only when Play reports the subscription as purchased.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Product id used both in the details request and to recognise owned purchases.
     */
    static final String REMOVE_ADS_SKU = "remove_ads";

    private final Activity activity;
    private final BillingCallback callback;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, BillingCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // Pending purchases are accepted by the client, but isRemoveAds ignores them until their
        // state becomes PURCHASED.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    public void start() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only an OK setup lets the caller continue; any other code is reported as a
                // purchase failure, even when the caller meant to restore.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callback.onRequeryNeeded();
                } else {
                    callback.onPurchaseFailed();
                }
            }

            // Nothing happens on disconnect; start() is the only place that connects the client.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** Restore: looks for an owned remove-ads subscription. */
    public void queryInAppPurchases() {
        // The response code is not checked; an empty result falls through to onRestoreFailed. The
        // first matching subscription grants premium and returns, so onRestoreSuccess fires at
        // most once.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            for (Purchase purchase : purchases) {
                if (isRemoveAds(purchase)) {
                    grantPremium(purchase);
                    callback.onRestoreSuccess();
                    return;
                }
            }
            callback.onRestoreFailed();
        });
    }

    /** Loads the subscription and opens Play's purchase screen for it. */
    public void querySubscriptionDetails() {
        querySkuDetails(skuDetails -> {
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            // An OK code here only means the screen opened; the actual purchase result arrives in
            // onPurchasesUpdated.
            if (billingClient.launchBillingFlow(activity, params).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                callback.onPurchaseFailed();
            }
        });
    }

    /** Loads the subscription for its price and period. */
    public void queryDisplayDetails() {
        // Price display shares querySkuDetails, so a failed lookup reports onPurchaseFailed, not a
        // display-specific error.
        querySkuDetails(callback::onSkuDetailsLoaded);
    }

    private void querySkuDetails(SkuDetailsConsumer consumer) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(REMOVE_ADS_SKU))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        // Runs asynchronously; with a one-id request the first entry is the remove-ads product,
        // and a null or empty list counts as failure.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                consumer.accept(skuDetailsList.get(0));
            } else {
                callback.onPurchaseFailed();
            }
        });
    }

    /** The result of the purchase screen. */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // OK with a null list drops to the last branch and fails; OK with no purchased remove-ads
        // item fails after the loop.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (isRemoveAds(purchase)) {
                    grantPremium(purchase);
                    callback.onPurchaseSuccess();
                    return;
                }
            }
            callback.onPurchaseFailed();
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Kept apart from failure so the caller can treat a cancel differently from an error.
            callback.onPurchaseCancelled();
        } else {
            callback.onPurchaseFailed();
        }
    }

    private static boolean isRemoveAds(Purchase purchase) {
        // Both must hold: a pending purchase or one for another product returns false.
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && purchase.getSkus().contains(REMOVE_ADS_SKU);
    }

    /** Stores premium and acknowledges the purchase, which Play refunds when left unacknowledged. */
    private void grantPremium(Purchase purchase) {
        // Premium is stored before acknowledgement completes and whatever its outcome, which is
        // only logged.
        AppSettings.setPremium(activity, true);
        // A restored purchase that is already acknowledged is not acknowledged again.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, billingResult -> Logger.debug("BillingManager",
                    "acknowledged: " + billingResult.getResponseCode()));
        }
    }

    private interface SkuDetailsConsumer {
        void accept(SkuDetails skuDetails);
    }

    public interface BillingCallback {
        void onPurchaseSuccess();

        void onPurchaseCancelled();

        void onPurchaseFailed();

        void onRestoreSuccess();

        void onRestoreFailed();

        void onSkuDetailsLoaded(SkuDetails skuDetails);

        void onRequeryNeeded();
    }
}
