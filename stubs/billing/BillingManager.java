// Stand-in for the billing service: there is no store here, so every purchase fails and nothing
// is premium; only a test's own call to setPremium makes it premium, which the connected
// manager reports to its listener.
package billing;

import android.content.Context;

import purchases.BillingListener;

public class BillingManager {
    /** The Play Billing code for "billing unavailable". */
    public static final int BILLING_UNAVAILABLE = 3;

    private static boolean premium;
    private static BillingManager connected;

    private final BillingListener listener;

    public BillingManager(Context context, BillingListener listener, char[] publicKey) {
        this.listener = listener;
    }

    /** For tests only. */
    public static void setPremium(boolean value) {
        premium = value;
        if (connected != null) {
            if (value)
                connected.listener.onPremiumEnabled();
            else
                connected.listener.onPremiumDisabled();
        }
    }

    public void startConnection() {
        connected = this;
    }

    public void endConnection() {
        if (connected == this)
            connected = null;
    }

    public boolean isPremium() {
        return premium;
    }

    public void purchasePremium() {
        listener.onPurchaseFailed(BILLING_UNAVAILABLE, "Billing is not available.");
    }
}
