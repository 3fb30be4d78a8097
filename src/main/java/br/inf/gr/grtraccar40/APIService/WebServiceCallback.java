/*
 * Adapts Retrofit's two callbacks so that subclasses handle only the success case; errors are
 * reported to the user and go no further.
 */
package br.inf.gr.grtraccar40.APIService;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A successful response goes to onSuccess; an error status or a network failure is shown as a toast.
 */
public abstract class WebServiceCallback<T> implements Callback<T> {

    /**
     * Used only to build the toasts, so callers pass the application context when their screen may
     * close before the reply arrives.
     */
    private final Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            String mensagem = response.message();
            // The error body is read once as text and replaces the status message, and a read
            // failure keeps the message; a 404 therefore shows as "404: " followed by the server's
            // text.
            try {
                if (response.errorBody() != null) {
                    mensagem = response.errorBody().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Toast.makeText(context, response.code() + ": " + mensagem, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
    }
}
