/*
 * Holds one store product's id, read from the productId field of the JSON text the store gives.
 */
package live.vvid.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store describes them.
 */
public class SkuDetails {
    private final String sku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // When the JSON has no productId, optString yields an empty string rather than throwing.
        this.sku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() {
        return sku;
    }
}
