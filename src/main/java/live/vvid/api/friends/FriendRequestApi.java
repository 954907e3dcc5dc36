/*
 * Sends an authenticated accept or reject answer to a friend request and exposes it as an RxJava
 * Observable. A successful response emits the chosen answer once and completes. A failed response
 * errors with its status, and a transport error is passed through.
 */
package live.vvid.api.friends;

import live.vvid.api.ApiResponse;
import live.vvid.api.AuthenticatedApi;

import rx.Observable;
import rx.Subscriber;

public class FriendRequestApi extends AuthenticatedApi {

    boolean accepted;

    public FriendRequestApi(int userId, boolean accepted) {
        this.accepted = accepted;
        putParam("friend_id", userId);
    }

    @Override
    protected String path() {
        // The flag set in the constructor picks the endpoint: true gives /friends/accept, false
        // gives /friends/reject.
        return "/friends/" + (accepted ? "accept" : "reject");
    }

    public static Observable<Boolean> accept(final int userId) {
        return respond(userId, true);
    }

    public static Observable<Boolean> reject(final int userId) {
        return respond(userId, false);
    }

    /**
     * Observable.create defers the request until subscription, and each subscriber starts its own
     * request.
     */
    public static Observable<Boolean> respond(final int userId, final boolean accepted) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                new FriendRequestApi(userId, accepted).execute(
                        (ApiResponse response) -> {
                            // A non-success response ends the stream with its status as the error,
                            // so onNext is never reached.
                            if (!response.isSuccess()) {
                                subscriber.onError(response.status);
                                return;
                            }

                            // Emits the flag that was requested, not a value read from the
                            // response.
                            subscriber.onNext(accepted);
                            subscriber.onCompleted();
                        }, error -> {
                            subscriber.onError(error);
                        });
            }
        });
    }

}
