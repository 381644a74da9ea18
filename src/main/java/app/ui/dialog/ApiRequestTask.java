package app.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.dorvobex.night.lite.R;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One HTTP request whose result goes to an {@link ApiCallback}.
 *
 * requestId {@link #REQUEST_GET} (11011) fetches a plain text file with GET; {@link #REQUEST_POST}
 * (11111) posts the callback's request body to the panel's player_api.php. The start callbacks
 * run on the UI thread before the request, onResponse runs on the worker thread with the body of
 * a successful reply, and the result callbacks run on the UI thread afterwards. The error code is
 * the HTTP status, or 0 when the server could not be reached or the URL is unusable.
 */
@SuppressLint("StaticFieldLeak")
public class ApiRequestTask extends AsyncTask<Void, String, Void> {

    public static final int REQUEST_GET = 11011;
    public static final int REQUEST_POST = 11111;

    public final Context context;
    public final int requestId;
    public final String url;
    /** Null in most calls; a progress view here is shown while the request runs. */
    public final Object progressView;
    public final ApiCallback callback;

    public boolean success;
    public int responseCode;
    public String errorMessage;

    public ApiRequestTask(Context context, int requestId, String url, Object progressView, ApiCallback callback) {
        this.context = context;
        this.requestId = requestId;
        this.url = url;
        this.progressView = progressView;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressView instanceof View) {
            ((View) progressView).setVisibility(View.VISIBLE);
        }
        callback.onStart();
        callback.onRequestStart();
        callback.onPreRequest();
        callback.onStarted();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Request.Builder builder = new Request.Builder().url(url);
            HashMap<String, String> headers = callback.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
            if (requestId == REQUEST_POST) {
                builder.post(buildRequestBody());
            } else {
                builder.get();
            }
            try (Response response = HttpClientHolder.getClient().newCall(builder.build()).execute()) {
                responseCode = response.code();
                ResponseBody body = response.body();
                String text = body != null ? body.string() : "";
                if (response.isSuccessful()) {
                    publishProgress("100");
                    // A callback that serves several requests at once (a screen resumed again
                    // while its last request runs) takes their replies one at a time.
                    synchronized (callback) {
                        callback.onResponse(text);
                    }
                    success = true;
                } else {
                    errorMessage = context.getString(R.string.str_error_internal_server_error);
                }
            }
        } catch (Exception e) {
            // unreachable host, broken connection or an unusable URL
            e.printStackTrace();
            responseCode = 0;
            errorMessage = context.getString(R.string.str_error_no_internet_connection);
        }
        return null;
    }

    /**
     * The body the callback supplies under any of its names; without one, its params (or nothing)
     * as a multipart form.
     */
    public RequestBody buildRequestBody() {
        RequestBody body = callback.getRequestBody();
        if (body == null) body = callback.buildBody();
        if (body == null) body = callback.getBody();
        if (body == null) body = callback.buildRequestBody();
        if (body == null) {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            HashMap<String, String> fields = callback.getParams();
            if (fields == null || fields.isEmpty()) {
                return RequestBody.create(null, new byte[0]);
            }
            for (Map.Entry<String, String> field : fields.entrySet()) {
                form.addFormDataPart(field.getKey(), field.getValue());
            }
            body = form.build();
        }
        return body;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        callback.onProgress(values[0], requestId);
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (progressView instanceof View) {
            ((View) progressView).setVisibility(View.GONE);
        }
        synchronized (callback) {
            if (success) {
                callback.onSuccess();
                callback.onLoaded();
            } else {
                callback.onError(errorMessage, responseCode);
                callback.onFailure(errorMessage, responseCode);
            }
            callback.onComplete();
        }
    }

    /**
     * Callback of a request. Every method has a default, so an implementation overrides only the
     * names it uses: one of the start names, the header and body suppliers, onResponse, one of
     * the error names and one of the completion names.
     */
    public interface ApiCallback {

        /** Before the request, on the UI thread. */
        default void onStart() {
        }

        default void onRequestStart() {
        }

        default void onPreRequest() {
        }

        default void onStarted() {
        }

        /** Extra request headers, or null. */
        default HashMap<String, String> getHeaders() {
            return null;
        }

        /** Form fields, used only when none of the body methods supplies a body. */
        default HashMap<String, String> getParams() {
            return null;
        }

        /** The POST body; the first non-null of these four is sent. */
        default RequestBody getRequestBody() {
            return null;
        }

        default RequestBody buildBody() {
            return null;
        }

        default RequestBody getBody() {
            return null;
        }

        default RequestBody buildRequestBody() {
            return null;
        }

        /** The body of a successful reply, on the worker thread. */
        default void onResponse(String response) {
        }

        default void onProgress(String progress, int requestId) {
        }

        /** After a failed request, on the UI thread: code is the HTTP status or 0. */
        default void onError(String message, int code) {
        }

        default void onFailure(String message, int code) {
        }

        /** After a successful request, on the UI thread. */
        default void onSuccess() {
        }

        default void onLoaded() {
        }

        /** After every request, successful or not, on the UI thread. */
        default void onComplete() {
        }
    }
}
