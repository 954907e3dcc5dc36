/*
 * Chooses a capture resolution from the device's CPU core count. It packs that resolution into a
 * CameraConfig.Settings along with fixed codec and bitrate values and ICE servers from
 * SettingsManager.INSTANCE. Width, height, fps and bitrates are passed as 0 when nothing is parsed
 * or selected.
 */
package live.vvid.config;

import android.util.Log;

import live.vvid.config2.SettingsManager;
import live.vvid.rtc.CameraConfig;
import live.vvid.util.DeviceUtil;

public class ParameterHelper {
    private static String TAG = "PCParameterHelper";

    public static CameraConfig.Settings getCaptureConfig() {
        int videoWidth = 0;
        int videoHeight = 0;
        int cpuCoreCount = DeviceUtil.getCpuCoreCount();

        String videoResolution = null;
        // Thresholds run from most cores down, so the first match wins: 6 cores skips the 8-core
        // branch and gets "800x480", while 1 core or a count of 0 falls through to "320x240".
        if (cpuCoreCount >= 8) {
            videoResolution = "1280x720";
        } else if (cpuCoreCount >= 4) {
            videoResolution = "800x480";
        } else if (cpuCoreCount >= 2) {
            videoResolution = "640x480";
        } else {
            videoResolution = "320x240";
        }

        // The pattern splits on runs of spaces or 'x', so "800x480" becomes ["800", "480"]; any
        // other element count leaves both dimensions at 0.
        String[] videoResolutionValues = videoResolution.split("[ x]+");
        if (videoResolutionValues.length == 2) {
            try {
                videoWidth = Integer.parseInt(videoResolutionValues[0]);
                videoHeight = Integer.parseInt(videoResolutionValues[1]);
            } catch (NumberFormatException e) {
                // Both are reset so a half-parsed pair never reaches the settings.
                videoHeight = videoWidth = 0;
                Log.e(TAG, "Wrong video resolution setting: " + videoResolution);
            }
        }

        int cameraFps = 0;
        String captureFps = "Default";
        // "Default" contains no separator and splits into one element, so the length check fails
        // and cameraFps stays 0.
        String[] cameraFpsValues = captureFps.split("[ x]+");
        if (cameraFpsValues.length == 2) {
            try {
                cameraFps = Integer.parseInt(cameraFpsValues[0]);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Wrong camera fps setting: " + captureFps);
            }
        }

        int videoStartBitrate = 0;
        String videoBitrateType = "Default";
        // The type equals "Default", so this branch is skipped and 0 is passed as the start
        // bitrate; the audio block below works the same way.
        if (!videoBitrateType.equals("Default")) {
            videoStartBitrate = Integer.parseInt("1000");
        }

        int audioStartBitrate = 0;
        String audioBitrateType = "Default";
        if (!audioBitrateType.equals("Default")) {
            audioStartBitrate = Integer.parseInt("32");
        }

        boolean recordEnabled = true;
        String audioCodec = "OPUS";

        return new CameraConfig.Settings(SettingsManager.INSTANCE.iceServers, true, false,
                false, videoWidth, videoHeight, cameraFps, videoStartBitrate, "VP8",
                true, recordEnabled, audioStartBitrate, audioCodec, false, false,
                false, false, false, false, false);

    }
}
