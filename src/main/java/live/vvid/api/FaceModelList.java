/*
 * Fetches face models with a GET whose path ends in the limit.
 */
package live.vvid.api;

public class FaceModelList extends AuthenticatedApi {
    private int limit;

    public FaceModelList(int limit) {
        // A limit of 0 means the default, so new FaceModelList(0) requests /users/facemodels/30.
        this.limit = limit == 0 ? 30 : limit;
    }

    @Override
    protected HttpMethod method() {
        return HttpMethod.GET;
    }

    @Override
    protected String path() {
        return "/users/facemodels/" + limit;
    }
}
