// Stand-in for FacebookException: the error a login reports; not the real SDK.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
