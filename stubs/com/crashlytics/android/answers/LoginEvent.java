// Stand-in for com.crashlytics.android.answers.LoginEvent (Crashlytics Answers, not served): keeps nothing, as Answers records nothing.
package com.crashlytics.android.answers;

public class LoginEvent {

    /**
     * Keeps nothing, unlike the real LoginEvent.
     */
    public LoginEvent putMethod(String method) {
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        return this;
    }
}
