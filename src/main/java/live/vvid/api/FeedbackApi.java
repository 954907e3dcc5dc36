/*
 * Sends free-text feedback from the user to the server.
 */
package live.vvid.api;

public class FeedbackApi extends AuthenticatedApi {
    @Override
    protected String path() {
        return "/users/feedback";
    }

    public FeedbackApi(String content) {
        super();

        putParam("content", content);
    }
}
