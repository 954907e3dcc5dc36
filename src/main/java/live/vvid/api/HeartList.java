/*
 * Fetches one page of hearts, either sent or received, with a GET whose path holds the type, page
 * and limit.
 */
package live.vvid.api;

public class HeartList extends AuthenticatedApi {
    private final HeartType type;
    private final int page;
    private final int limit;

    @Override
    protected HttpMethod method() {
        return HttpMethod.GET;
    }

    @Override
    protected String path() {
        // Any type other than FROM_ME, null included, selects hearttome. For example, TO_ME with
        // page 2 and limit 20 gives /users/hearttome/page/2/limit/20.
        return "/users/" + (type == HeartType.FROM_ME ? "heartfromme" : "hearttome") +
            "/page/" + page + "/limit/" + limit;
    }

    public HeartList(HeartType type, int page, int limit) {
        this.type = type;
        this.page = page;
        this.limit = limit;
    }

    public enum HeartType {
        FROM_ME, TO_ME
    }
}
