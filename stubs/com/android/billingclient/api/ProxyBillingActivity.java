/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), which no registry
 * here serves. Only the members that the SDK calls; see BillingClientImpl for how it answers.
 */
package com.android.billingclient.api;

import android.app.Activity;

/**
 * The screen the library shows during a purchase.
 */
public class ProxyBillingActivity extends Activity {
}
