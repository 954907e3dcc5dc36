// Stand-in for com.facebook.FacebookCallback (Facebook SDK core: served, but its login and Graph requests need Facebook's servers).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
