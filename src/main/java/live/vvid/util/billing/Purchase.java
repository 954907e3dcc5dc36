/*
 * Holds one purchase: the raw JSON text, its signature, the item type and the SKU taken from the
 * JSON when it is built.
 */
package live.vvid.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the purchase data as the store signed it, its signature and the SKU read from it.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String data;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.data = jsonPurchaseInfo;
        // Text that is not a JSON object throws JSONException; a missing productId gives an empty
        // SKU rather than an error.
        this.sku = new JSONObject(jsonPurchaseInfo).optString("productId");
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Returned exactly as given, since the signature covers this text.
     */
    public String getData() {
        return data;
    }

    public String getSignature() {
        return signature;
    }
}
