/*
 * Sends a match file as the uploadVideoFile parameter to the match image upload path.
 */
package live.vvid.api;

import java.io.File;

public class MatchFileUpload extends AuthenticatedApi {

    @Override
    protected String path() {
        return "/imgs/upload/match";
    }

    public MatchFileUpload(File file) {
        putParam("uploadVideoFile", file);
    }
}
