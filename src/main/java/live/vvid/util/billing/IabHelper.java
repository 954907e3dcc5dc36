/*
 * Answers billing requests without any store. A purchase flow ends at once: it succeeds only when
 * the static test purchase has the requested SKU, and otherwise it is cancelled. consume clears
 * that test purchase. Because the test purchase is static, every instance shares it.
 */
package live.vvid.util.billing;

/**
 * Stands in for the in-app billing service, which this build does not include. It answers unpaid:
 * no purchase is owned, and a purchase flow ends cancelled. Only a test's own call to
 * setTestPurchase makes a purchase owned, until it is consumed.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * Stays set after a successful flow, so repeated flows for the same SKU keep succeeding until
     * consume clears it.
     */
    private static Purchase testPurchase;

    /**
     * For tests only: the purchase that a purchase flow for its SKU ends with.
     */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public static String getResponseDesc(int code) {
        if (code == BILLING_RESPONSE_RESULT_OK) {
            return "OK";
        } else if (code == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            return "User Canceled";
        }
        // Any other code gives, for example, "Unknown error: 7".
        return "Unknown error: " + code;
    }

    /**
     * Calls the listener at once: paid with the owned purchase of that SKU, else cancelled.
     */
    public void launchPurchaseFlow(String sku, OnIabPurchaseFinishedListener listener) {
        // Read once, so a change made during the listener call does not affect the result.
        Purchase purchase = testPurchase;
        // The test purchase's SKU is the productId read by Purchase, compared exactly.
        if (purchase != null && purchase.getSku().equals(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, null), null);
        }
    }

    /**
     * A consumed purchase is no longer owned, so the same SKU can be bought again.
     */
    public void consume(Purchase purchase) {
        // Compared by identity, so consuming an equal but different Purchase object leaves the
        // test purchase in place.
        if (testPurchase == purchase) {
            testPurchase = null;
        }
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
