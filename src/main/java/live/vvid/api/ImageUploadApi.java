/*
 * Uploads an image file as a multipart body. Upload progress is reported through the given
 * listener, which BaseApi wraps around the body.
 */
package live.vvid.api;

import java.io.File;

import live.vvid.util.ProgressRequestBody;

public class ImageUploadApi extends AuthenticatedApi {
    @Override
    protected String path() {
        return "/imgs/upload";
    }

    public ImageUploadApi(File file, ProgressRequestBody.ProgressListener uploadListener) {
        super();
        this.uploadListener = uploadListener;
        putParam("uploadFile", file);
    }
}
