/*
 * Converts WebRTC ICE candidates to and from JSON, mapping sdpMLineIndex to "label", sdpMid to
 * "id" and sdp to "candidate". fromJson reads back exactly the fields that toJson writes.
 */
package live.vvid.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class IceCandidateJson {
    public static JSONObject toJson(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        try {
            json.put("label", candidate.sdpMLineIndex);
            json.put("id", candidate.sdpMid);
            json.put("candidate", candidate.sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static IceCandidate fromJson(JSONObject json) throws JSONException {
        // Throws JSONException if any of the three keys is missing, or if label is not a number.
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }
}
