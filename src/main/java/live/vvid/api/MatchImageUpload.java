/*
 * Uploads a match snapshot JPEG to storage and then reports its URL to the API server. The work
 * runs on a new thread. A file under 10000 bytes is decoded at half size and deleted if every
 * pixel's brightness is within 16 of the centre pixel; otherwise the parent's signed PUT runs.
 * After a successful PUT, onUploaded posts the match id and URL to /matches/upload2 with the
 * stored token. It makes that call synchronously on OkHttp's callback thread, logs the result and
 * swallows any exception.
 */
package live.vvid.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import live.vvid.config.ServerHost;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.Logger;

public class MatchImageUpload extends ImageUploader {

    private final int matchId;
    private final File file;

    public MatchImageUpload(int matchId, File file) {
        this.matchId = matchId;
        this.file = file;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getPath() {
        // env is fixed here, so folder is always dev_matches.
        String env = "development";
        String folder = ("production".equals(env)) ? "matches" : "dev_matches";

        // The two leading folders split files by id. For example, matchId 123456789 and user 42
        // give /dev_matches/12/12345/match_123456789_42.jpg.
        return String.format(Locale.US,
            "/%s/%d/%d/match_%d_%d.jpg",
            folder,
            matchId / 10000000, matchId / 10000,
            matchId, LocalUserStore.getInstance().getUserId());
    }

    @Override
    protected void onUploaded(String url) {
        // This builds its own OkHttp request instead of going through the API classes, so the
        // token header, host and form body are all set here.
        Request request = new Request.Builder().
            header("vvid-auth", LocalUserStore.getInstance().getToken()).
            url(ServerHost.url("https://api.service.example") + "/matches/upload2").
            post(new FormBody.Builder().
                add("match_id", String.valueOf(matchId)).
                add("url", url).build()).build();

        try {
            // This is a blocking call, but it runs on the thread that delivered the upload
            // callback.
            Response response = new OkHttpClient().newCall(request).execute();

            // The body is read only for the debug log, and only when logging is enabled.
            if (Logger.enabled) {
                if (response.isSuccessful()) {
                    Logger.debug("upload2 result >>>> " + response.body().string());
                } else {
                    Logger.error("upload2 result >>>> " + response.toString());
                }
            }

            response.close();
        } catch (Exception e) {
            Logger.error("upload2 failed >>>> " + e);
        }
    }

    // Small files are checked for a near-uniform colour and dropped instead of uploaded.
    @Override
    public void upload() {
        new Thread(() -> {
            Logger.debug("uploadFile.length() = " + file.length());

            // Only files under 10000 bytes are decoded and checked; larger ones go straight to
            // upload.
            if (file.length() < 10000) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and half height, which leaves a quarter
                // of the pixels to scan.
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                if (bitmap != null) {
                    int width = bitmap.getWidth(), height = bitmap.getHeight();
                    int pixel = bitmap.getPixel(width / 2, height / 2);

                    // Brightness is the mean of red, green and blue, from 0 to 255. For example,
                    // pixel 0xFF306090 gives (48+96+144)/3 = 96.
                    int avgColor = ((((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) / 3);
                    boolean isFlat = true;

                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            int pixel2 = bitmap.getPixel(x, y);
                            int avgColor2 = ((((pixel2 >> 16) & 0xFF) + ((pixel2 >> 8) & 0xFF) + (pixel2 & 0xFF)) / 3);

                            // The first pixel more than 16 away from the centre ends the scan. For
                            // example, a centre of 96 and a pixel of 120 differ by 24, so the
                            // image is uploaded.
                            if (Math.abs(avgColor - avgColor2) > 16) {
                                isFlat = false;
                                // Setting x to width makes the outer loop stop once the inner
                                // break leaves.
                                x = width; // exit
                                break;
                            }
                        }
                    }

                    if (isFlat) {
                        Logger.debug("this image is flat. do not upload: " + file.getName());
                        file.delete();
                    } else {
                        Logger.debug("this image is NOT flat. let's upload: " + file.getName());
                        // super.upload() runs on this worker thread and then enqueues the PUT
                        // asynchronously.
                        super.upload();
                    }
                } else {
                    // A file that cannot be decoded is deleted without being uploaded.
                    file.delete();
                }
            } else {
                Logger.debug("this image size is big. let's upload: " + file.getName());
                super.upload();
            }
        }).start();
    }
}
