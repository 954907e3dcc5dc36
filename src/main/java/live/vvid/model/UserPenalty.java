/*
 * Holds a user's block and warning flags with their expiry dates, parsed from JSON.
 */
package live.vvid.model;

import java.util.Date;

import live.vvid.util.JsonUtils;

import org.json.JSONObject;

public class UserPenalty {

    public boolean blocked;
    public Date blockExpireAt;
    public boolean warned;
    public Date warnExpireAt;

    /**
     * json must be non-null; missing flags read as false.
     */
    public static UserPenalty fromJson(JSONObject json) {
        UserPenalty up = new UserPenalty();

        up.blocked = json.optBoolean("blocked", false);
        up.blockExpireAt = JsonUtils.optDate(json, "blockExpireAt");
        up.warned = json.optBoolean("warned", false);
        up.warnExpireAt = JsonUtils.optDate(json, "warnExpireAt");

        return up;
    }

}
