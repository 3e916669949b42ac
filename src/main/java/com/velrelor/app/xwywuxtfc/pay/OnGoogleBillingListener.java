package com.velrelor.app.xwywuxtfc.pay;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Callbacks of GoogleBillingUtil. Every method does nothing by default, so a listener overrides
 * only what it needs. isFirst is true for the listener of the activity that started the request
 * (see GoogleBillingUtil.addOnGoogleBillingListener).
 */
public class OnGoogleBillingListener {

    /** The skus of one type (BillingClient.SkuType) were looked up. */
    public void onQuerySuccess(String skuType, List<SkuDetails> skuDetails, boolean isFirst) {
    }

    /** A purchase flow returned a purchase. Returning true lets it be acknowledged. */
    public boolean onPurchaseSuccess(Purchase purchase, boolean isFirst) {
        return true;
    }

    /** The billing service is connected. */
    public void onSetupSuccess(boolean isFirst) {
    }

    /** A bought but unacknowledged purchase was found. Returning true lets it be acknowledged. */
    public boolean onRecheck(String purchaseToken, Purchase purchase, boolean isFirst) {
        return false;
    }

    public void onBillingServiceDisconnected() {
    }

    public void onConsumeSuccess(String purchaseToken, boolean isFirst) {
    }

    public void onAcknowledgePurchaseSuccess(boolean isFirst) {
    }

    /** A request answered a response code other than OK (BillingClient.BillingResponseCode). */
    public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean isFirst) {
    }

    /** A request could not be made. */
    public void onError(GoogleBillingUtil.GoogleBillingListenerTag tag, boolean isFirst) {
    }

    public void onQueryHistory(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
    }
}
