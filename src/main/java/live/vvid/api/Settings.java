/*
 * Fetches settings with a GET to /settings, with no session token because it extends ProgressApi
 * directly.
 */
package live.vvid.api;

public class Settings extends ProgressApi {

    @Override
    protected HttpMethod method() {
        return HttpMethod.GET;
    }

    @Override
    protected String path() {
        return "/settings";
    }
}
