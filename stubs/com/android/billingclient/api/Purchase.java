// Stand-in for the Play Billing library's purchase record; the app only passes it on.
package com.android.billingclient.api;

public class Purchase {
}
