// Stand-in for the billing service: the listener its billing manager reports purchases to.
package purchases;

import com.android.billingclient.api.Purchase;

public interface BillingListener {
    void onPurchasePending(Purchase purchase, String message);

    void onPurchaseFailed(int resultCode, String message);

    void onPurchaseVoided(Purchase purchase, String message);

    void onPurchaseSuccess(Purchase purchase, String message);

    void onPremiumEnabled();

    void onPremiumDisabled();
}
