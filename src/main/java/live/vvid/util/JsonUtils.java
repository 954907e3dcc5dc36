/*
 * Null-safe JSON readers that return null for a missing or JSON-null key, plus a builder that
 * turns alternating key and value arguments into a JSONObject.
 */
package live.vvid.util;

import java.util.Date;

import org.json.JSONObject;

public class JsonUtils {
    public static String optString(JSONObject jsonObject, String key) {
        if (jsonObject != null && key != null && !jsonObject.isNull(key))
            return jsonObject.optString(key, null);

        return null;
    }

    public static Date optDate(JSONObject jsonObject, String key) {
        if (jsonObject != null && key != null && !jsonObject.isNull(key))
            return DateHelper.parseDate(jsonObject.optString(key));

        return null;
    }

    public static JSONObject toJsonObject(Object... objects) {
        JSONObject jsonObj = new JSONObject();

        if (objects == null || objects.length == 0) { return jsonObj; }

        // Arguments are read as pairs. A trailing key with no value, or a key that is not a
        // String, throws inside the try and is skipped; for example, ("a", 1, "b") gives {"a":1}.
        for (int i = 0; i < objects.length; i += 2) {
            try {
                jsonObj.put((String)objects[i], objects[i+1]);
            } catch (Exception e) {
                // NO-OP
            }
        }

        return jsonObj;
    }
}
