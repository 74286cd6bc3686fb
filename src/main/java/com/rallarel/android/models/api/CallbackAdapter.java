/*
 * Bridges Retrofit's Callback to the app's ApiCallback, forwarding parsed bodies to deliverResult
 * and errors to deliverNetworkError, and silently drops both when built with a null callback.
 */
package com.rallarel.android.models.api;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CallbackAdapter<T> implements Callback<T> {

    private ApiCallback<T> callback;

    public CallbackAdapter(ApiCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public final void success(T result, Response response) {
        if (callback != null)
            callback.deliverResult(result);
    }

    @Override
    public final void failure(RetrofitError error) {
        if (callback != null)
            callback.deliverNetworkError(error);
    }
}
