// Stand-in for FacebookCallback: the outcome of a login, called on the main thread; not the real SDK.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
