// Stand-in for com.crashlytics.android.answers.CustomEvent (Crashlytics Answers, not served): keeps nothing, as Answers records nothing.
package com.crashlytics.android.answers;

public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    /**
     * Keeps no attribute, unlike the real CustomEvent.
     */
    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        return this;
    }
}
