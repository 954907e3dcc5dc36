package live.vvid.api;

public class NotificationList extends AuthenticatedApi {
    private final int lastId;

    public NotificationList(int lastId) {
        this.lastId = lastId;
    }

    @Override
    protected HttpMethod method() {
        return HttpMethod.GET;
    }

    @Override
    protected String path() {
        // The page size is fixed at 30. For example, lastId 0 gives
        // /users/notification/last_id/0/limit/30.
        return "/users/notification/last_id/" + lastId + "/limit/30";
    }
}
