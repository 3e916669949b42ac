/*
 * Stand-in for Google Play Billing's PurchaseHistoryRecord. The app only names the type (in its
 * billing listener); the stand-in never produces one.
 */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
