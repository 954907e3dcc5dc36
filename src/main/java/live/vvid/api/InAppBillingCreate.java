/*
 * Sends a purchase's data and signature to the in-app billing create path under the session token.
 */
package live.vvid.api;

import live.vvid.util.billing.Purchase;

public class InAppBillingCreate extends AuthenticatedApi {
    @Override
    protected String path() {
        return "/inab/create";
    }

    public InAppBillingCreate(Purchase purchase) {
        putParam("data", purchase.getData());
        putParam("signature", purchase.getSignature());
    }
}
