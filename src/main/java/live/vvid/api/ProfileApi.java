/*
 * Updates the user's profile on the server. Only the fields that were put are sent, so each
 * factory changes a single field and the public constructors set a group of fields. A successful
 * reply replaces the stored user and posts a ProfileSavedEvent. observeProfileVideo wraps one
 * video update in an Rx Observable.
 */
package live.vvid.api;

import live.vvid.enums.Gender;
import live.vvid.event.ProfileSavedEvent;
import live.vvid.prefs.LocalUserStore;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;

public class ProfileApi extends AuthenticatedApi {
    @Override
    protected String path() {
        return "/users/profile";
    }

    /**
     * The private empty constructor lets the static factories start with no fields set.
     */
    private ProfileApi() {
        super();
    }

    /**
     * The gender is sent as its code, and birthyear as a number turned into text in the body.
     */
    public ProfileApi(String nickname, int birthyear, Gender gender, String country, String language) {
        super();

        putParam("nickname", nickname);
        putParam("birthyear", birthyear);
        putParam("gender", gender.code);
        putParam("country", country);
        putParam("language", language);
    }

    public static ProfileApi withNickname(String nickname) {
        ProfileApi api = new ProfileApi();
        api.putParam("nickname", nickname);
        return api;
    }

    public static ProfileApi withLanguage(String language) {
        ProfileApi api = new ProfileApi();
        api.putParam("language", language);
        return api;
    }

    public static ProfileApi withProfileVideo(String videoUrl) {
        ProfileApi api = new ProfileApi();
        api.putParam("profile_video_url", videoUrl);
        return api;
    }

    public ProfileApi(String profileUrl, String profileThumbUrl) {
        withProfileUrls(profileUrl, profileThumbUrl);
    }

    /**
     * A null URL removes that field through putParam instead of sending it. The method returns
     * this so it can be chained.
     */
    public ProfileApi withProfileUrls(String profileUrl, String profileThumbUrl) {
        putParam("profile_url", profileUrl);
        putParam("profile_thumb_url", profileThumbUrl);
        return this;
    }

    @Override
    protected void handleResponse(ApiResponse response) {
        // The parent's handling runs first, and the stored-user update and event follow only on
        // success.
        super.handleResponse(response);

        if (response.isSuccess()) {
            LocalUserStore.getInstance().setUser(response.json.optJSONObject("user"));

            EventBus.getDefault().post(new ProfileSavedEvent());
        }
    }

    /**
     * Each subscription starts a fresh request. A non-zero status reaches onError as the
     * ApiStatus, and a transport or parse failure as its exception. The callbacks arrive on the
     * main thread because BaseApi posts them there.
     */
    public static Observable<ApiResponse> observeProfileVideo(String videoUrl) {
        return Observable.create(new Observable.OnSubscribe<ApiResponse>() {
            @Override
            public void call(Subscriber<? super ApiResponse> subscriber) {
                ProfileApi.withProfileVideo(videoUrl).execute(response -> {
                    if (!response.isSuccess()) {
                        subscriber.onError(response.status);
                    } else {
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    }
                }, e -> {
                    subscriber.onError(e);
                });
            }
        });
    }
}
