/*
 * Posts to the account deactivation path with no parameters of its own.
 */
package live.vvid.api;

public class DeactivateApi extends AuthenticatedApi {
    @Override
    protected String path() {
        return "/users/deactivate";
    }
}
