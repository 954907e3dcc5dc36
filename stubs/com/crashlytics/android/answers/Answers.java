// Stand-in for com.crashlytics.android.answers.Answers (Crashlytics Answers, not served): records nothing.
package com.crashlytics.android.answers;

/**
 * Takes the app's events and records none of them.
 */
public final class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the event, which the real Answers would send.
     */
    public void logCustom(CustomEvent event) {
    }

    public void logLogin(LoginEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }
}
