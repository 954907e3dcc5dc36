/*
 * Builds and sends one HTTP request whose path and method come from a subclass, then turns the
 * body into a T through the subclass's parseResponse. A subclass constructor fills parameters with
 * putParam, and a caller then calls execute. run then calls onBeforeExecute, builds the URL or
 * body, sends the request and either parses the reply or wraps a non-2xx reply in an ApiException.
 * The executor and HTTP client are static and shared by every request.
 */
package live.vvid.api;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import live.vvid.application.GlobalApplication;
import live.vvid.config.ServerHost;
import live.vvid.util.Logger;
import live.vvid.util.ProgressRequestBody;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Each instance is a one-shot Runnable run on a shared cached thread pool. Success and failure
 * callbacks are posted to the main thread through GlobalApplication.handler, so listeners may
 * touch UI.
 */
public abstract class BaseApi<T> implements Runnable {
    /**
     * A cached pool starts a new thread whenever none is idle, so many requests at once run in
     * parallel instead of queueing.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    private static OkHttpClient httpClient = new OkHttpClient();

    public enum HttpMethod {
        GET, POST
    }

    public static class ApiException extends Exception {
        public final int code;
        public final String message;

        public ApiException(int code, String message) {
            super();
            this.code = code;
            this.message = message;
        }
    }

    protected int timeoutMs = 5000;
    protected int maxRetries = 3;
    /**
     * beforeExecuteCalled is set only by the base onBeforeExecute, and run checks it so an
     * override that skips super fails loudly. hasFile chooses a multipart body over a form body.
     */
    private boolean beforeExecuteCalled, hasFile = false;
    private final HashMap<String, Object> params = new HashMap<>();
    private final HashMap<String, String> headers = new HashMap<>();
    protected ProgressRequestBody.ProgressListener uploadListener;

    private ErrorListener errorListener;
    private ResponseListener<T> responseListener;

    protected HttpMethod method() {
        return HttpMethod.POST;
    }

    protected String path() {
        return "/api";
    }

    /**
     * Only GET puts parameters into the URL, and null values are left out. For example, path "/x"
     * with {a=1} gives "<base>/x?a=1". A POST URL is always just base plus path.
     */
    protected String buildUrl() {
        String url = baseUrl() + path();
        if (method() == HttpMethod.GET && params.size() > 0) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (HashMap.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
                }
            }
            url = builder.build().toString();
        }

        return url;
    }

    protected String baseUrl() {
        return ServerHost.url("https://api.chatapp.example");
    }

    /**
     * A null key is ignored and a null value removes the key. A File value switches the POST body
     * to multipart. The method returns this so calls can be chained.
     */
    public BaseApi<T> putParam(String key, Object value) {
        if (key != null) {
            if (value == null)
                params.remove(key);
            else {
                if (value instanceof File)
                    hasFile = true;
                params.put(key, value);
            }
        }

        return this;
    }

    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    protected void onBeforeExecute() throws IOException, JSONException {
        beforeExecuteCalled = true;
    }

    protected abstract T parseResponse(String responseString) throws JSONException;

    public interface ResponseListener<T> {
        void onResponse(T t);
    }

    public interface ErrorListener {
        void onFailure(Exception e);
    }

    /**
     * The listeners are stored before the task is queued, because run reads them from the worker
     * thread.
     */
    public void execute(ResponseListener<T> responseListener, ErrorListener errorListener) {
        this.errorListener = errorListener;
        this.responseListener = responseListener;
        executor.execute(this);
    }

    /**
     * Runs on a pool thread. Every failure, including a thrown parse error or the missing-super
     * check, ends in the catch below, so a listener never sees an exception thrown at it.
     */
    @Override
    public void run() {
        try {
            onBeforeExecute();
            if (!beforeExecuteCalled) {
                throw new RuntimeException("super.onBeforeExecute() is not called.");
            }

            // The logged parameters hide the password and token values, and the header dump hides
            // every header value.
            if (Logger.enabled) {
                StringBuilder sb = new StringBuilder();
                for (HashMap.Entry<String, Object> entry : params.entrySet()) {
                    // credentials are masked in the log
                    boolean secret = "password".equals(entry.getKey()) || "token".equals(entry.getKey());
                    sb.append(entry.getKey()).append(':').append(secret ? "***" : entry.getValue()).append(' ');
                }
                sb.append(", header => ");
                for (HashMap.Entry<String, String> entry : headers.entrySet()) {
                    sb.append(entry.getKey()).append(':').append("***").append(' ');
                }
                Logger.info("" + this + " ----------------------------------> api(" + path() + ")");
                Logger.debug("(" + method() + ") " + sb.toString());
            }

            Request.Builder builder = new Request.Builder().url(buildUrl());
            for (HashMap.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            // A GET sends no body. A POST sends multipart when any File was put, and form-encoded
            // fields otherwise.
            if (method() == HttpMethod.POST) {
                Logger.debug("has file => " + hasFile);
                if (hasFile) {
                    MultipartBody.Builder mpbuilder = new MultipartBody.Builder();
                    mpbuilder.setType(MultipartBody.FORM);
                    for (HashMap.Entry<String, Object> entry : params.entrySet()) {
                        Object value = entry.getValue();
                        if (value == null) {
                            // null values are skipped
                        } else if (value instanceof File) {
                            File file = (File)entry.getValue();
                            Logger.debug("file => " + entry.getKey() + " : " + file.getName() + ", exists: " + file.exists());
                            // Every file part is labelled image/jpeg, whatever the file holds.
                            mpbuilder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
                        } else {
                            Logger.debug("part => " + entry.getKey() + ", value: " + entry.getValue());
                            mpbuilder.addFormDataPart(entry.getKey(), entry.getValue().toString());
                        }
                    }

                    MultipartBody mpbody = mpbuilder.build();
                    // The body is wrapped for upload progress only when a subclass set
                    // uploadListener.
                    builder = builder.post(uploadListener != null ?
                            new ProgressRequestBody(mpbody, uploadListener) : mpbody);
                } else {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    for (HashMap.Entry<String, Object> entry : params.entrySet()) {
                        if (entry.getValue() != null) {
                            formBuilder.add(entry.getKey(), entry.getValue().toString());
                        }
                    }
                    builder = builder.post(formBuilder.build());
                }
            }
            Request request = builder.build();

            // This blocks the pool thread until the reply headers arrive. A network IOException
            // goes to the catch.
            Response response = httpClient.newCall(request).execute();
            long start = response.sentRequestAtMillis();
            long end = response.receivedResponseAtMillis();
            // spend is the time from sending the request to receiving the reply headers, and it is
            // used only in the log lines.
            long spend = end - start;

            // isSuccessful means a 2xx status. The body is read in full before close, because it
            // can't be read after.
            if (response.isSuccessful()) {
                String responseString = response.body().string();
                response.close();

                if (Logger.enabled)
                    Logger.info("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< api(" + path() + ") :::::: " + spend + "ms");
                if (Logger.enabled)
                    Logger.debug(responseString);

                // Parsing happens on the worker thread, and a JSONException here goes to the catch
                // instead of the response listener.
                T result = parseResponse(responseString);
                if (responseListener != null) {
                    // The result reaches the listener on the main thread.
                    GlobalApplication.handler.post(() -> responseListener.onResponse(result));
                }
            } else {
                if (Logger.enabled)
                    Logger.info("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< api(" + path() + ") :::::: " + spend + "ms");
                if (Logger.enabled)
                    Logger.debug(response.toString());

                // The status code and body are copied before close so the ApiException built later
                // still has them, for example (500, "<error page>").
                int code = response.code();
                String responseString = response.body().string();
                response.close();

                // onError runs on the worker thread before the error listener is posted.
                onError(response.toString());
                if (errorListener != null) {
                    GlobalApplication.handler.post(() -> errorListener.onFailure(new ApiException(code, responseString)));
                }
            }
        } catch (Exception e) {
            // Any exception, runtime ones included, goes to onError and then to the error listener
            // on the main thread.
            onError(e.toString());
            if (errorListener != null) {
                GlobalApplication.handler.post(() -> errorListener.onFailure(e));
            }
        }
    }

    protected abstract void onError(String message);
}
