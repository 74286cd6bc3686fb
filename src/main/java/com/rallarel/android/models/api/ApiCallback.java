/*
 * Base class that a screen subclasses for each ApiClient call: the subclass must implement
 * onSuccess and may override onFailure, which does nothing by default.
 */
package com.rallarel.android.models.api;

import android.content.Context;

import retrofit.RetrofitError;

/**
 * The screens' side of an ApiClient call: CallbackAdapter hands it the parsed reply or the failure.
 * Replies are passed on as they come; each screen reads code/msg itself. Only transport, HTTP and
 * parsing errors reach onFailure.
 */
public abstract class ApiCallback<T> {

    /** context: the screen making the call; nothing here needs it. */
    public ApiCallback(Context context) {
    }

    protected abstract void onSuccess(T result);

    protected void onFailure(String code, String msg) {
    }

    /**
     * Package-private, so only code in this package can deliver a result.
     */
    void deliverResult(T result) {
        onSuccess(result);
    }

    /** code is the HTTP status when the server answered, else the kind of failure (NETWORK, ...). */
    void deliverNetworkError(RetrofitError error) {
        // A 404 reply gives the code "404"; with no response, the name of the failure kind is used
        // instead.
        String code = error.getResponse() != null ? String.valueOf(error.getResponse().getStatus()) : String.valueOf(error.getKind());
        // A missing message becomes an empty string, so onFailure never receives a null msg.
        onFailure(code, error.getMessage() != null ? error.getMessage() : "");
    }
}
