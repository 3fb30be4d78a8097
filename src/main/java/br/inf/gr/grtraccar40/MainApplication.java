/*
 * Keeps one logged-in connection to the tracking server for the whole app. Callers ask through
 * getServiceAsync. The first request made while no connection exists starts a login with the saved
 * url, email and password, and requests arriving meanwhile are queued and answered together.
 * removeService drops the connection, so the next request logs in again.
 */
package br.inf.gr.grtraccar40;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.Fragment.DevicesFragment;
import br.inf.gr.grtraccar40.Model.User;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Opens the session with the server saved in "APP_PREF" (url, email, password) once, and hands the
 * client, Retrofit and service to every caller.
 */
public class MainApplication extends Application {

    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        boolean onFailure();
    }

    private SharedPreferences preferences;
    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;
    /**
     * A non-empty list means a login is under way, which is how getServiceAsync avoids starting a
     * second one.
     */
    private final List<GetServiceCallback> callbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        // Answers the map's login event with the push token kept by MessagingService.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String token = preferences.getString("token", null);
                if (token != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent(DevicesFragment.EVENT_TOKEN).putExtra(DevicesFragment.KEY_TOKEN, token));
                }
            }
        }, new IntentFilter(DevicesFragment.EVENT_LOGIN));
    }

    /**
     * With a ready service the callback runs at once on the caller's thread. Otherwise it waits
     * for the login, and only the first waiting caller starts it.
     */
    public synchronized void getServiceAsync(GetServiceCallback callback) {
        if (service != null) {
            callback.onServiceReady(client, retrofit, service);
            return;
        }
        callbacks.add(callback);
        if (callbacks.size() == 1) {
            initService();
        }
    }

    /**
     * Null before the first successful login and after removeService.
     */
    public User getSessionUser() {
        return user;
    }

    /**
     * Queued callbacks are left alone, so a login already in flight still answers them and then
     * installs its connection again.
     */
    public synchronized void removeService() {
        service = null;
        retrofit = null;
        client = null;
        user = null;
    }

    private void initService() {
        String url = preferences.getString("url", null);
        // Retrofit requires a base URL ending in "/", so a saved url without one has it appended.
        // A missing or unparsable url gives null.
        HttpUrl baseUrl = url == null ? null : HttpUrl.parse(url.endsWith("/") ? url : url + "/");
        if (baseUrl == null) {
            // The failure is posted to the main thread instead of called here, so queued callbacks
            // are not answered inside getServiceAsync's own call and lock.
            new Handler(Looper.getMainLooper()).post(this::failure);
            return;
        }
        final List<Cookie> cookies = new ArrayList<>();
        // This in-memory jar is the only place the session cookie lives. It keeps just the cookies
        // of the latest response that set any and sends them to whatever host is called; each
        // login builds a fresh jar.
        final OkHttpClient newClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                cookies.clear();
                cookies.addAll(list);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return new ArrayList<>(cookies);
            }
        }).build();
        final Retrofit newRetrofit = new Retrofit.Builder()
                .client(newClient)
                .baseUrl(baseUrl)
                .addConverterFactory(JacksonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        final WebService newService = newRetrofit.create(WebService.class);
        newService.addSession(preferences.getString("email", null), preferences.getString("password", null))
                .enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // A successful status without a user body also counts as failure, so user
                        // is set whenever service is.
                        if (!response.isSuccessful() || response.body() == null) {
                            failure();
                            return;
                        }
                        List<GetServiceCallback> prontos;
                        synchronized (MainApplication.this) {
                            client = newClient;
                            retrofit = newRetrofit;
                            service = newService;
                            user = response.body();
                            prontos = new ArrayList<>(callbacks);
                            callbacks.clear();
                        }
                        // The callbacks run after the lock is released and the queue is cleared,
                        // so a callback that asks for the service again gets it at once.
                        for (GetServiceCallback callback : prontos) {
                            callback.onServiceReady(newClient, newRetrofit, newService);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        failure();
                    }
                });
    }

    private void failure() {
        List<GetServiceCallback> falhos;
        synchronized (this) {
            falhos = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (GetServiceCallback callback : falhos) {
            // The boolean result is ignored.
            callback.onFailure();
        }
    }
}
