/*
 * Reports another user, with an optional chat id and a reason comment, and attaches a screenshot
 * when one is available. The screenshot is either drawn from an activity's window at construction
 * or passed in as a file. Before the report is sent, onBeforeExecute uploads that image in a
 * separate multipart request and adds the returned URL as "reported_screenshot". The report itself
 * then goes out through BaseApi as an ordinary form post.
 */
package live.vvid.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import live.vvid.enums.ChatRoomHelper;
import live.vvid.application.GlobalApplication;
import live.vvid.config.ServerHost;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.JsonUtils;
import live.vvid.util.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportApi extends AuthenticatedApi {
    @Override
    protected String path() {
        return "/users/report";
    }

    private View view;
    private Bitmap screenshot;
    private File screenshotFile;

    public ReportApi(int reportedUserId, int reportedChatId, Activity activity, ChatRoomHelper reason) {
        super();

        putParam("reported_user_id", reportedUserId);
        // A chat id of 0 or less means the report is not tied to a chat, so the field is left out.
        if (reportedChatId > 0) {
            putParam("reported_chat_id", reportedChatId);
        }
        putParam("reported_comment", reason.comment);

        // The root view is drawn into a bitmap here, on the UI thread; onBeforeExecute writes it
        // to a file on the worker thread.
        view = activity.getWindow().getDecorView().getRootView();
        // Taking screenshot
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the root view into the ARGB bitmap captures what the window shows right now.
        // This must happen on the UI thread, which is why it happens in the constructor.
        Canvas c = new Canvas(screenshot);
        view.draw(c);
    }

    public ReportApi(int reportedUserId, int reportedChatId, File screenshot, ChatRoomHelper reason) {
        super();

        putParam("reported_user_id", reportedUserId);
        if (reportedChatId > 0) {
            putParam("reported_chat_id", reportedChatId);
        }
        putParam("reported_comment", reason.comment);

        screenshotFile = screenshot;
    }

    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        super.onBeforeExecute();

        // view is set only by the activity constructor. Only that path has a bitmap to write out,
        // and only that path deletes the file afterwards.
        if (view != null) {
            screenshotFile = File.createTempFile("vvid", null, GlobalApplication.context.getCacheDir());
            FileOutputStream fos = new FileOutputStream(screenshotFile);
            // The image is written as JPEG at quality 85 into a temporary file in the app cache.
            screenshot.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
        }

        // Uploading
        if (screenshotFile != null) {
            // This separate request blocks the worker thread. An IO failure here stops the report
            // from being sent and goes to the error listener.
            OkHttpClient client = new OkHttpClient();
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("uploadFile", screenshotFile.getName(), RequestBody.create(MediaType.parse("image/jpeg"), screenshotFile));
            String url = ServerHost.url("https://api.chatapp.example") + "/imgs/upload";
            Request request = new Request.Builder()
                    .url(url)
                    .header("vvid-auth", LocalUserStore.getInstance().getToken())
                    .post(builder.build()).build();
            String responseString = client.newCall(request).execute().body().string();
            // The temporary file made from the activity is no longer needed once it is sent.
            if (view != null)
                screenshotFile.delete();
            // A reply that is not valid JSON throws a JSONException here, which also stops the
            // report.
            Logger.error(responseString);
            JSONObject json = new JSONObject(responseString);
            String screenshotUrl = JsonUtils.optString(json, "profile_url");
            // If the reply has no profile_url, the report is still sent, only without a
            // screenshot.
            if (screenshotUrl != null) {
                putParam("reported_screenshot", screenshotUrl);
            }
        }
    }
}
