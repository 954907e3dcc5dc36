/*
 * Gives the image uploader a storage object name built from the logged-in user's id, and records a
 * gender check time once the upload finishes.
 */
package live.vvid.api;

import java.io.File;
import java.util.Locale;

import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.Logger;

public class AvatarUploadApi extends ImageUploader {
    private final File file;

    public AvatarUploadApi(File file) {
        super();
        this.file = file;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getPath() {
        User loginUser = LocalUserStore.getInstance().getUser();
        int userId = loginUser == null ? 0 : loginUser.id;
        String appMode = "development".equals("production") ? "dev_gender" : "gender";
        // The user id is split into a bucket folder by integer division. For example, id 123456
        // gives "/gender/12/123456.jpg", and with no logged-in user the id is 0, which gives
        // "/gender/0/0.jpg".
        String objectName = String.format(Locale.US, "/%s/%d/%d.jpg", appMode, userId / 10000, userId);
        Logger.debug("upload2 objectName " + objectName);

        return objectName;
    }

    @Override
    protected void onUploaded(String url) {
        Logger.debug("upload2 url " + url);
        LocalUserStore.getInstance().updateGenderCheckTime();
    }
}
