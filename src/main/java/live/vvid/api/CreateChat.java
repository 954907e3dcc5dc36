/*
 * Asks the server to create a chat with a user under the session token, either as a plain call or
 * wrapped in an RxJava Observable.
 */
package live.vvid.api;

import rx.Observable;
import rx.Subscriber;

public class CreateChat extends AuthenticatedApi {

    @Override
    protected String path() {
        return "/chats/create";
    }

    public CreateChat(int userId) {
        putParam("user_id", userId);
    }

    /**
     * Each subscription runs a new request. A response that is not a success is itself passed to
     * onError, while ProgressApi.observe passes only its status; transport errors are passed on
     * unchanged.
     */
    public static Observable<ApiResponse> create(int userId) {
        return Observable.create(new Observable.OnSubscribe<ApiResponse>() {

            @Override
            public void call(Subscriber<? super ApiResponse> subscriber) {
                new CreateChat(userId).execute(response -> {
                    if (response.isSuccess()) {
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(response);
                    }
                }, error -> subscriber.onError(error));
            }
        });
    }
}
