// Stand-in for com.crashlytics.android.answers.SignUpEvent (Crashlytics Answers, not served): keeps nothing, as Answers records nothing.
package com.crashlytics.android.answers;

public class SignUpEvent {

    /**
     * Keeps nothing, unlike the real SignUpEvent.
     */
    public SignUpEvent putMethod(String method) {
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }
}
