// Stand-in for com.facebook.FacebookException (Facebook SDK core: served, but its login and Graph requests need Facebook's servers).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
