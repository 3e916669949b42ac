/*
 * Wraps one BillingClient shared by the whole app and sends each billing result to listeners
 * registered per activity class. build connects the client, or posts a setup success when it is
 * already ready. Each setup success queries sku details for both sku types and rechecks owned
 * purchases that are still unacknowledged. purchase looks up a single sku and launches the billing
 * flow, and the listener installed in build reports the outcome, with mPurchaseTag telling which
 * activity started it. Listeners get isFirst true only when their activity class name matches the
 * request's tag, and acknowledgement needs that listener's consent plus auto acknowledgement.
 */
package com.velrelor.app.xwywuxtfc.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play Billing helper: one BillingClient for the app, listeners registered per activity.
 * Usage: setSkus, setIsAutoAcknowledgePurchase, then getInstance().addOnGoogleBillingListener(..)
 * .build(activity). Results and failures go to the listeners.
 */
public class GoogleBillingUtil {

    private static final String TAG = "GoogleBillingUtil";
    /**
     * The sku arrays are read at each setup success and by getSkuType. Until setSkus runs, the
     * setup queries send an empty sku list.
     */
    private static String[] inAppSKUS = new String[]{};
    private static String[] subsSKUS = new String[]{};
    /**
     * When this is false, nothing here acknowledges a purchase, whatever the listeners return.
     */
    private static boolean isAutoAcknowledgePurchase = true;
    /**
     * Created eagerly, and the constructor is private, so getInstance is the way to reach it.
     */
    private static final GoogleBillingUtil mGoogleBillingUtil = new GoogleBillingUtil();
    /**
     * Static and built by the first build call. The query and purchase methods dereference it
     * directly, so build has to run before them.
     */
    private static BillingClient mBillingClient;
    /** Listeners by the class name of their activity. */
    private final Map<String, OnGoogleBillingListener> mListenerMap = new HashMap<>();
    /** The activity whose purchase flow is running. */
    private String mPurchaseTag;

    /**
     * Names the kind of request that onFail and onError are reporting on.
     */
    public enum GoogleBillingListenerTag {
        SETUP, QUERY, PURCHASE, ACKNOWLEDGE
    }

    private GoogleBillingUtil() {
    }

    /**
     * The arrays are kept as given, and later changes to them show up in the next setup queries
     * and in getSkuType.
     */
    public static void setSkus(String[] inAppSKUS, String[] subsSKUS) {
        GoogleBillingUtil.inAppSKUS = inAppSKUS;
        GoogleBillingUtil.subsSKUS = subsSKUS;
    }

    public static void setIsAutoAcknowledgePurchase(boolean isAutoAcknowledgePurchase) {
        GoogleBillingUtil.isAutoAcknowledgePurchase = isAutoAcknowledgePurchase;
    }

    public static GoogleBillingUtil getInstance() {
        return mGoogleBillingUtil;
    }

    /**
     * Keyed by the activity's class name, so a second listener added from the same activity class
     * replaces the first. Returns this so build can be chained.
     */
    public GoogleBillingUtil addOnGoogleBillingListener(Activity activity, OnGoogleBillingListener listener) {
        mListenerMap.put(getTag(activity), listener);
        return this;
    }

    /**
     * Creates the client once and connects it; when it is already connected the listeners hear
     * onSetupSuccess again, on the main thread after build returns (as after a connection), so
     * the caller holds the instance by then.
     */
    public GoogleBillingUtil build(Activity activity) {
        // Built from the application context so it can outlive the activity; later build calls
        // only reconnect the existing client.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(new MyPurchasesUpdatedListener())
                    .enablePendingPurchases()
                    .build();
        }
        startConnection(getTag(activity));
        return this;
    }

    private void startConnection(final String tag) {
        if (mBillingClient.isReady()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onSetupSuccess(tag);
                }
            });
            return;
        }
        // Not ready yet, so connect; the outcome arrives later through this listener.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onSetupSuccess(tag);
                } else {
                    // Setup failures reach every listener as SETUP with the billing response code,
                    // and isFirst marks the activity that called build.
                    onFail(GoogleBillingListenerTag.SETUP, billingResult.getResponseCode(), tag);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect goes to every listener with no isFirst flag. Nothing here
                // reconnects; a later build or purchase call starts a new connection.
                for (OnGoogleBillingListener listener : mListenerMap.values()) {
                    listener.onBillingServiceDisconnected();
                }
            }
        });
    }

    /**
     * Every listener hears onSetupSuccess first, then the two sku queries start. The queries
     * answer asynchronously, while recheck reads purchases at once, so onRecheck can reach
     * listeners before onQuerySuccess.
     */
    private void onSetupSuccess(String tag) {
        for (Map.Entry<String, OnGoogleBillingListener> entry : mListenerMap.entrySet()) {
            entry.getValue().onSetupSuccess(entry.getKey().equals(tag));
        }
        querySkuDetails(BillingClient.SkuType.INAPP, inAppSKUS, tag);
        querySkuDetails(BillingClient.SkuType.SUBS, subsSKUS, tag);
        recheck(BillingClient.SkuType.INAPP, tag);
        recheck(BillingClient.SkuType.SUBS, tag);
    }

    /**
     * Sends one query per sku type. On OK every listener receives the full details list with its
     * skuType, so onQuerySuccess fires once per type.
     */
    private void querySkuDetails(final String skuType, String[] skus, final String tag) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(skus)).setType(skuType).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Map.Entry<String, OnGoogleBillingListener> entry : mListenerMap.entrySet()) {
                        entry.getValue().onQuerySuccess(skuType, skuDetailsList, entry.getKey().equals(tag));
                    }
                } else {
                    onFail(GoogleBillingListenerTag.QUERY, billingResult.getResponseCode(), tag);
                }
            }
        });
    }

    /**
     * Bought purchases that were never acknowledged go to onRecheck; Google refunds them unless
     * they are acknowledged.
     */
    private void recheck(String skuType, String tag) {
        // A null list means the purchase read failed, and recheck then returns without reporting
        // anything.
        List<Purchase> list = queryPurchases(skuType);
        if (list == null) {
            return;
        }
        for (Purchase purchase : list) {
            // Only bought, unacknowledged purchases count; pending purchases are left until their
            // state becomes PURCHASED.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                for (Map.Entry<String, OnGoogleBillingListener> entry : mListenerMap.entrySet()) {
                    boolean isFirst = entry.getKey().equals(tag);
                    // Every listener is asked, but only the first listener's true answer triggers
                    // acknowledgement. onRecheck returns false by default, so a listener must
                    // override it. Example: if A is first and both A and B return true,
                    // acknowledgePurchase runs once, for A.
                    if (entry.getValue().onRecheck(purchase.getPurchaseToken(), purchase, isFirst)
                            && isFirst && isAutoAcknowledgePurchase) {
                        acknowledgePurchase(purchase.getPurchaseToken(), tag);
                    }
                }
            }
        }
    }

    /**
     * Starts a subscription purchase for skuId from this activity; the result comes back through
     * the listeners, not as a return value.
     */
    public void purchaseSubs(Activity activity, String skuId) {
        purchase(activity, skuId, BillingClient.SkuType.SUBS);
    }

    private void purchase(final Activity activity, String skuId, String skuType) {
        final String tag = getTag(activity);
        if (!mBillingClient.isReady()) {
            // Reconnects for the next attempt; this one fails.
            startConnection(tag);
            // Reported as onError, with no response code, because no request was sent.
            onError(GoogleBillingListenerTag.PURCHASE, tag);
            return;
        }
        // Stored before the async lookup so the purchases listener can tell which listener is
        // first. A later purchase from another activity overwrites it.
        mPurchaseTag = tag;
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(skuId)).setType(skuType).build();
        // The sku's details are fetched again because launchBillingFlow takes a SkuDetails object,
        // not an id.
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    onFail(GoogleBillingListenerTag.PURCHASE, billingResult.getResponseCode(), tag);
                } else if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    // An OK answer with no details means the sku is unknown for this type, which
                    // is reported as an error rather than a failure code.
                    onError(GoogleBillingListenerTag.PURCHASE, tag);
                } else {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0)).build();
                    // This code only says whether the flow could start; the purchase itself
                    // arrives in MyPurchasesUpdatedListener.
                    BillingResult result = mBillingClient.launchBillingFlow(activity, flowParams);
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        onFail(GoogleBillingListenerTag.PURCHASE, result.getResponseCode(), tag);
                    }
                }
            }
        });
    }

    /** The current subscriptions, or null when they cannot be read. */
    public List<Purchase> queryPurchasesSubs(Activity activity) {
        return queryPurchases(BillingClient.SkuType.SUBS);
    }

    /** The number of current subscriptions, or -1 when they cannot be read. */
    public int getPurchasesSizeSubs(Activity activity) {
        List<Purchase> list = queryPurchasesSubs(activity);
        // -1 separates a failed read from having zero subscriptions.
        return list == null ? -1 : list.size();
    }

    /**
     * Runs synchronously on the shared client. Any code other than OK becomes null, which callers
     * treat as "cannot be read".
     */
    private List<Purchase> queryPurchases(String skuType) {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return result.getPurchasesList();
        }
        return null;
    }

    /** BillingClient.SkuType.INAPP or SUBS as given to setSkus, or null for an unknown sku. */
    public String getSkuType(String sku) {
        // The in-app list is checked first, so a sku listed in both arrays reports INAPP.
        if (Arrays.asList(inAppSKUS).contains(sku)) {
            return BillingClient.SkuType.INAPP;
        } else if (Arrays.asList(subsSKUS).contains(sku)) {
            return BillingClient.SkuType.SUBS;
        }
        return null;
    }

    private void acknowledgePurchase(String purchaseToken, final String tag) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken).build();
        // Success reaches every listener with isFirst for tag; a failure is reported as
        // ACKNOWLEDGE with its code.
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Map.Entry<String, OnGoogleBillingListener> entry : mListenerMap.entrySet()) {
                        entry.getValue().onAcknowledgePurchaseSuccess(entry.getKey().equals(tag));
                    }
                } else {
                    onFail(GoogleBillingListenerTag.ACKNOWLEDGE, billingResult.getResponseCode(), tag);
                }
            }
        });
    }

    /**
     * Installed once when the client is built, so it serves every purchase flow and relies on
     * mPurchaseTag to find the activity that started it.
     */
    private class MyPurchasesUpdatedListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Read once, so every callback from this update uses the same tag.
            String tag = mPurchaseTag;
            // An OK result with a null list takes the else branch, so listeners get onFail
            // carrying the OK code.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    for (Map.Entry<String, OnGoogleBillingListener> entry : mListenerMap.entrySet()) {
                        boolean isFirst = entry.getKey().equals(tag);
                        // Every listener hears each purchase. onPurchaseSuccess returns true by
                        // default, so a new purchase is acknowledged unless the first listener
                        // returns false or auto acknowledgement is off.
                        boolean acknowledge = entry.getValue().onPurchaseSuccess(purchase, isFirst);
                        // Pending or already acknowledged purchases are skipped even when the
                        // listener agrees.
                        if (acknowledge && isFirst && isAutoAcknowledgePurchase
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && !purchase.isAcknowledged()) {
                            acknowledgePurchase(purchase.getPurchaseToken(), tag);
                        }
                    }
                }
            } else {
                // A user cancelling the flow also arrives here as a non-OK code and is reported as
                // a PURCHASE failure.
                Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                onFail(GoogleBillingListenerTag.PURCHASE, billingResult.getResponseCode(), tag);
            }
        }
    }

    /**
     * Shared failure path for every request kind: each listener gets the kind and the code, and
     * isFirst marks the activity named by tag.
     */
    private void onFail(GoogleBillingListenerTag listenerTag, int responseCode, String tag) {
        for (Map.Entry<String, OnGoogleBillingListener> entry : mListenerMap.entrySet()) {
            entry.getValue().onFail(listenerTag, responseCode, entry.getKey().equals(tag));
        }
    }

    private void onError(GoogleBillingListenerTag listenerTag, String tag) {
        for (Map.Entry<String, OnGoogleBillingListener> entry : mListenerMap.entrySet()) {
            entry.getValue().onError(listenerTag, entry.getKey().equals(tag));
        }
    }

    /**
     * Uses the class name rather than the instance, so the tag stays the same when an activity of
     * that class is recreated.
     */
    private String getTag(Activity activity) {
        return activity.getClass().getName();
    }
}
