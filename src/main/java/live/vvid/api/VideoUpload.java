/*
 * Uploads a video file as the uploadVideoFile parameter to the video upload path under the session
 * token, reporting progress to a listener.
 */
package live.vvid.api;

import java.io.File;

import live.vvid.util.ProgressRequestBody;

public class VideoUpload extends AuthenticatedApi {

    @Override
    protected String path() {
        return "/imgs/upload/video";
    }

    public VideoUpload(File file, ProgressRequestBody.ProgressListener uploadListener) {
        putParam("uploadVideoFile", file);
        // Stores the listener in the inherited uploadListener field for this upload's request.
        this.uploadListener = uploadListener;
    }
}
