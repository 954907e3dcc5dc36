/*
 * Sends an authenticated friend request to a user and exposes it as an Observable. A successful
 * response is emitted once, followed by completion. A failed response errors with its status.
 */
package live.vvid.api.friends;

import live.vvid.api.ApiResponse;
import live.vvid.api.AuthenticatedApi;

import rx.Observable;
import rx.Subscriber;

public class FriendSend extends AuthenticatedApi {

    public FriendSend(int userId) {
        // The target user id goes out under the parameter name "to".
        putParam("to", userId);
    }

    @Override
    protected String path() {
        return "/friends/send";
    }

    /**
     * Nothing is sent until subscription, and every subscriber starts its own request.
     */
    public static Observable<ApiResponse> send(final int userId) {
        return Observable.create(new Observable.OnSubscribe<ApiResponse>() {
            @Override
            public void call(Subscriber<? super ApiResponse> subscriber) {
                new FriendSend(userId).execute(
                        (ApiResponse response) -> {
                            if (!response.isSuccess()) {
                                subscriber.onError(response.status);
                                return;
                            }

                            // Only successful responses reach subscribers; failures were already
                            // routed to onError.
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }, error -> {
                            subscriber.onError(error);
                        });
            }
        });
    }
}
