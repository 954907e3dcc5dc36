/*
 * Holds app-wide tuning values for matching, version limits, ping timing, media upload and WebRTC
 * ICE servers, and refreshes them from the server's Settings response. loadSettings starts the
 * request. Its success callback first rebuilds iceServers. Only when the response carries a
 * "setting" object does it then overwrite the other fields and run the listener. Callers read the
 * public fields directly, so anything read before the callback finishes sees the defaults below.
 */
package live.vvid.config2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import live.vvid.api.Settings;
import live.vvid.util.AesCipher;
import live.vvid.util.JsonUtils;
import live.vvid.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Process-wide singleton. Every field but iceServers holds its default below until loadSettings
 * gets a response that has a "setting" object.
 */
public enum SettingsManager {
    INSTANCE;

    // 匹配触发次数
    public int matchTriggerCount = 3;
    // 最小匹配次数
    public int minMatchCount = 3;
    // 最大匹配次数
    public int maxMatchCount = 10;

    public int minVersionCode = 1;
    public int maxVersionCode = 1;

    /**
     * Milliseconds: 10 * 1000 = 10000, or ten seconds; the ping fields below use the same unit.
     */
    public int matchCheckInterval = 10 * 1000;

    public int pingInterval = 60 * 1000;

    public int pingTimeout = 5 * 1000;

    // Match视频上传开关
    public boolean matchVideoUpload = false;

    // 主动匹配另一个有视频用户开关
    public boolean proactiveVideoMatch = false;

    /**
     * The host and both keys are used as a set: loadSettings replaces all three together, and only
     * when all three response values are non-empty.
     */
    public String s3Host = "media.example";
    public String s3AccessKeyId = "T5oTElzWdcoc8mPkRWTARCtDWlXKS9F4p8/69D6Jl9R=";
    public String s3SecretKey = "EV/xvTfeI5CTcyOrH0/kAVDgjYoGF06wHrrzg3OF0B+gD0FjhizNh962eHK3skS1";

    /**
     * Empty until loadSettings gets a response. After that it is never empty: it holds the
     * response's servers, or else the five fallback STUN entries.
     */
    public List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    //加载系统配置
    public void loadSettings(final Runnable listener) {

        Settings settings = new Settings();
        // The error callback only logs, so on failure every field keeps its current value and the
        // listener is not run.
        settings.execute(response -> {
            JSONObject setting = response.json.optJSONObject("setting");

            List<PeerConnection.IceServer> servers = new ArrayList<>();

            // Each entry of "iceServers" is read as a URL string, and every resulting server gets
            // the same pair of decrypted credentials.
            if (setting != null && setting.optJSONArray("iceServers") != null) {
                JSONArray array = setting.optJSONArray("iceServers");
                for (int i = 0; i < array.length(); i++) {
                    servers.add(new PeerConnection.IceServer(
                            array.optString(i),
                            new AesCipher().decrypt("hri9QEw7e6vm7ghx1vdlPg=="),
                            new AesCipher().decrypt("K1NWClSaxFbhtZN7Sutluw==")));
                }

            }

            // Runs both when the response has no list and when the list is empty, which is why
            // iceServers is never empty once a response arrives.
            if (servers.size() == 0) {
                servers.add(
                        new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
                servers.add(
                        new PeerConnection.IceServer("stun:stun1.l.google.com:19302"));
                servers.add(
                        new PeerConnection.IceServer("stun:stun2.l.google.com:19302"));
                servers.add(
                        new PeerConnection.IceServer("stun:stun3.l.google.com:19302"));
                servers.add(
                        new PeerConnection.IceServer("stun:stun4.l.google.com:19302"));
            }

            // Replaces the list instead of filling the old one in place, so a caller still holding
            // the earlier list keeps its earlier contents.
            iceServers = servers;

            if (setting != null) {
                matchTriggerCount = setting.optInt("matchTriggerTimerCount", 3);
                minMatchCount = setting.optInt("minMatchingTimerCount", 3);
                // A missing key here yields 15, not the field's starting value of 10.
                maxMatchCount = setting.optInt("maxMatchingTimerCount", 15);

                minVersionCode = setting.optInt("minVersionCode", 1);
                maxVersionCode = setting.optInt("maxVersionCode", 1);
                matchCheckInterval = setting.optInt("matchCheckInterval", 10 * 1000);
                pingInterval = setting.optInt("pingInterval", 60 * 1000);
                pingTimeout = setting.optInt("pingTimeout", 5 * 1000);
                matchVideoUpload = setting.optBoolean("matchVideoUpload", false);
                proactiveVideoMatch = setting.optBoolean("proactiveVideoMatch", false);

                String host = JsonUtils.optString(setting, "s3hostName");
                String key = JsonUtils.optString(setting, "s3aki");
                String sk = JsonUtils.optString(setting, "s3sak");

                if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(sk)) {
                    s3Host = host;
                    s3AccessKeyId = key;
                    s3SecretKey = sk;
                }

                // Reached only inside the setting != null branch, so a response without "setting"
                // updates iceServers but never notifies the caller.
                if (listener != null) {
                    listener.run();
                }
            }
        }, error -> {
            Logger.logException(error);
        });

    }
}
