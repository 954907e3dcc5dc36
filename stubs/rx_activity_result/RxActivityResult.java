// Stand-in for rx_activity_result.RxActivityResult (RxActivityResult, not served): starts an activity and emits its result.
package rx_activity_result;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import rx.Observable;
import rx.Subscriber;

/**
 * Starts an activity for result from a hidden fragment in the given fragment's activity, and emits
 * the result (whatever its code) when it comes back, then completes.
 */
public final class RxActivityResult {
    private static final String TAG = "RxActivityResult";

    private RxActivityResult() {
    }

    /**
     * Works without RxActivityResult.register(Application), which the library needs first; the
     * library also starts the intent from an activity of its own, not from a fragment.
     */
    public static <T extends Fragment> Builder<T> on(T fragment) {
        return new Builder<>(fragment);
    }

    public static class Builder<T extends Fragment> {
        private final T fragment;

        Builder(T fragment) {
            this.fragment = fragment;
        }

        public Observable<Result<T>> startIntent(Intent intent) {
            return Observable.create(subscriber -> {
                ResultFragment<T> resultFragment = new ResultFragment<>();
                resultFragment.intent = intent;
                resultFragment.subscriber = subscriber;
                fragment.getActivity().getSupportFragmentManager().beginTransaction()
                        .add(resultFragment, TAG)
                        .commitAllowingStateLoss();
            });
        }
    }

    /**
     * Starts the activity as it is added, and removes itself once the result is in. It is
     * retained, so a configuration change keeps the waiting subscriber.
     */
    public static class ResultFragment<T> extends Fragment {
        private static final int REQUEST_RESULT = 1;
        Intent intent;
        Subscriber<? super Result<T>> subscriber;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (intent != null) {
                startActivityForResult(intent, REQUEST_RESULT);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_RESULT || subscriber == null) {
                return;
            }
            subscriber.onNext(new Result<>(resultCode, data));
            subscriber.onCompleted();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
