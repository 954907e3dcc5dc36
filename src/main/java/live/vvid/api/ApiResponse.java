/*
 * Wraps one JSON reply from the server and reads its "status" object into a code and message. A
 * reply with no status object gets code -1, so isSuccess is true only when the server sent code 0.
 */
package live.vvid.api;

import live.vvid.util.JsonUtils;

import org.json.JSONObject;

public class ApiResponse extends Throwable {
    /**
     * Extends Throwable so a failed status can be handed straight to an Rx subscriber's onError,
     * as ProfileApi does.
     */
    public static class ApiStatus extends Throwable {
        public final int code;
        public final String message;

        public ApiStatus(int code, String message) {
            super();
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return "[" + code + "] " + message;
        }
    }

    public JSONObject json;
    public final ApiStatus status;

    public ApiResponse(JSONObject json) {
        super();

        this.json = json;
        JSONObject jsonStatus = json.optJSONObject("status");
        if (jsonStatus == null) {
            jsonStatus = JsonUtils.toJsonObject("code", Integer.valueOf(-1));
        }
        status = new ApiStatus(jsonStatus.optInt("code", -1), JsonUtils.optString(jsonStatus, "message"));
    }

    public boolean isSuccess() {
        return status.code == 0;
    }
}
