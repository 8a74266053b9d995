/*
 * Fetches a typed config from the game server and gives subclasses a generic JSON POST.
 * updateConfig works out T from the subclass's declaration and posts an empty object to
 * getRequestAction(). On a code 0 answer it stores the answer in config and calls
 * onUpdateConfigSuccess. Each request runs on its own new thread and is answered on the main
 * looper. A nonzero Date header in any answer resets TimeService's clock offset.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.module.BaseRespBean;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A service whose config T comes from the game server's action getRequestAction().
 */
public abstract class BaseService<T extends BaseRespBean> {
    private static final String TAG = "BaseService";
    private static final Gson gson = new Gson();

    /**
     * Null until the first code 0 answer; a failing or missing answer leaves the earlier config in
     * place.
     */
    protected T config;

    protected abstract String getRequestAction();

    protected boolean isExpired() {
        return false;
    }

    /**
     * A blocked service updates its config only while it is expired.
     */
    protected boolean isUpdateBlocked() {
        return false;
    }

    protected void onUpdateConfigSuccess() {
    }

    public void updateConfig() {
        // Unblocked services fetch on every call; blocked ones fetch only while isExpired() is
        // true. With the defaults here, both false, every call fetches.
        if (isUpdateBlocked() && !isExpired()) {
            return;
        }
        // Needs the runtime class to extend BaseService directly with a concrete argument, e.g.
        // InitConfigService gives InitConfig; below a non-generic intermediate class this cast
        // throws ClassCastException.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        post(getRequestAction(), new HashMap<String, Object>(), type, new RequestHandler<T>() {
            @Override
            public void onPostRequestSuccess(String url, T data, String msg) {
                config = data;
                Log.i(TAG, "config arrived: " + getRequestAction());
                onUpdateConfigSuccess();
            }

            @Override
            public void onPostRequestFail(String url, int code, String msg) {
            }

            @Override
            public void onPostRequestServerError(String url, String action, String msg) {
            }
        });
    }

    /**
     * E.g. CONFIG_ERROR:base/tv/config/v4 for the red packet service.
     */
    protected void reportConfigError() {
        UnityNative.OnEvent("CONFIG_ERROR:" + getRequestAction());
    }

    /**
     * POSTs params as JSON to the server's action and reads the answer as the handler's type.
     */
    protected <R extends BaseRespBean> void postRequest(String action, Map<String, Object> params, RequestHandler<R> handler) {
        // Reads R from the handler class's first generic interface, so the handler must be a
        // class, such as an anonymous one, that directly implements RequestHandler<Concrete> as
        // its first interface.
        Type type = ((ParameterizedType) handler.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        post(action, params, type, handler);
    }

    private <R extends BaseRespBean> void post(final String action, final Map<String, Object> params, final Type type,
                                               final RequestHandler<R> handler) {
        final String url = ServiceManager.getHost() + action;
        new Thread(new Runnable() {
            @Override
            public void run() {
                R data = null;
                String error = "empty answer";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // A connect or read taking more than 10 seconds throws, lands in the catch
                    // below and reaches the handler as a server error.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        // An empty params map goes out as {}.
                        out.write(gson.toJson(params).getBytes(StandardCharsets.UTF_8));
                    }
                    // getDate gives 0 when the header is missing. The offset is written from this
                    // worker thread; TimeService keeps it volatile for main-thread readers.
                    long date = conn.getDate();
                    if (date != 0) {
                        ServiceManager.getService(TimeService.class).onServerTime(date);
                    }
                    try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        // A non-2xx status makes getInputStream throw, and an empty body makes
                        // Gson return null. Either way data stays null and the handler gets a
                        // server error.
                        data = gson.fromJson(in, type);
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                final R answer = data;
                final String msg = error;
                // Handing the result to the main looper keeps config writes and handler calls on
                // the main thread; under Robolectric they run only when that looper is idled.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // No answer gives a server error with the exception text or "empty
                        // answer"; code 0 gives success; any other code is logged, e.g. "action:
                        // code 1 closed", and passed on as a failure.
                        if (answer == null) {
                            Log.w(TAG, action + ": " + msg);
                            handler.onPostRequestServerError(url, action, msg);
                        } else if (answer.code == 0) {
                            handler.onPostRequestSuccess(url, answer, answer.msg);
                        } else {
                            Log.w(TAG, action + ": code " + answer.code + " " + answer.msg);
                            handler.onPostRequestFail(url, answer.code, answer.msg);
                        }
                    }
                });
            }
        }).start();
    }
}
