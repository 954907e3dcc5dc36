/*
 * Fetches one user by id with a GET under the session token.
 */
package live.vvid.api;

public class UserDetail extends AuthenticatedApi {
    private final int userId;

    @Override
    protected HttpMethod method() {
        return HttpMethod.GET;
    }

    @Override
    protected String path() {
        return "/users/" + userId;
    }

    public UserDetail(int userId) {
        this.userId = userId;
    }
}
