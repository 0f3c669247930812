/*
 * Sends each NXToyRequest on a shared thread pool. exchange performs the HTTP call and returns the
 * body as text. send turns that text, or a network failure, into a result of the request's result
 * class. postRequest stamps the request tag on the result, logs it, and posts it to the listener
 * through the main-thread handler. The singleton owns the pool and the handler. initialize keeps
 * the application context.
 */
package com.callalin.core.requestpostman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.result.NXToyResult;

/**
 * Sends requests over HTTP on a worker thread and hands each answer, parsed into the request's
 * result class, to the listener on the main thread.
 */
public class NXToyRequestPostman {
    /**
     * Applies separately to connecting and to each read. A timeout surfaces as an IOException, so
     * the caller receives NETWORK_ERROR.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * A cached pool runs requests in parallel and reuses idle threads. Answers may arrive in a
     * different order than the requests were posted.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every listener runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    /**
     * Holder class: the instance is created when getInstance is first called, and class
     * initialization makes that creation thread-safe.
     */
    private static class Singleton {
        private static final NXToyRequestPostman instance = new NXToyRequestPostman();
    }

    public static NXToyRequestPostman getInstance() {
        return Singleton.instance;
    }

    public void initialize(Context context) {
        // Keeps the application context rather than the caller's context, so an Activity passed in
        // is not held.
        this.context = context.getApplicationContext();
    }


    /**
     * A null listener sends the request and drops the answer.
     */
    public void postRequest(final NXToyRequest request, final NXToyRequestListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // send reports network and parse failures as an error result instead of throwing
                // them.
                final NXToyResult result = send(request);
                // Set after parsing, so it replaces any tag in the JSON. This lets the listener
                // tell which call answered.
                result.requestTag = request.getRequestTag();
                ToyLog.d("Result of " + request.getURL() + " : " + result);
                // The result is logged even when no one listens.
                if (listener == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(result);
                    }
                });
            }
        });
    }

    /**
     * Runs in two stages. For example, a refused connection throws IOException and yields
     * NETWORK_ERROR (90001) with the exception text as detail. An answer of "<html>" that fails to
     * parse, or that parses to null, yields INVALID_RESPONSE (90002) with the raw answer as
     * detail.
     */
    private NXToyResult send(NXToyRequest request) {
        String answer;
        try {
            answer = exchange(request);
        } catch (IOException e) {
            ToyLog.e("Request failed : " + request.getURL() + " " + e);
            return errorResult(request, NXToyErrorCode.NETWORK_ERROR, e.toString());
        }

        try {
            // A null result and a RuntimeException both fall through to INVALID_RESPONSE below.
            NXToyResult result = NXJsonUtil.fromObject(answer, request.getResultClass());
            if (result != null) {
                return result;
            }
        } catch (RuntimeException e) {
            ToyLog.e("Unreadable answer : " + answer);
        }
        return errorResult(request, NXToyErrorCode.INVALID_RESPONSE, answer);
    }

    private String exchange(NXToyRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getURL()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.getMethod().name());
            // Headers are set in the map's insertion order. Entries with a null value are not
            // sent.
            for (Map.Entry<String, String> header : request.getMessageHeader().entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            byte[] body = request.getMessageBody();
            // The body is written only for non-GET methods. On HttpURLConnection, setDoOutput
            // would turn a GET into a POST.
            if (body != null && request.getMethod() != NXToyRequestMethod.GET) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            // For a status of 400 or above, the error stream is read. A 404 that carries a JSON
            // body is therefore parsed like any other answer. A status with no body throws, which
            // becomes NETWORK_ERROR.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                answer.write(buffer, 0, read);
            }
            in.close();
            // The answer is decoded as UTF-8 whatever charset the response declares.
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // disconnect runs whether reading succeeds or throws.
            connection.disconnect();
        }
    }

    /**
     * Built through the request's result class, so callers that cast the result get their type.
     */
    private NXToyResult errorResult(NXToyRequest request, NXToyErrorCode errorCode, String detail) {
        // Parsing "{}" produces an object of the request's own result subtype with default fields.
        // The error fields are then filled in; NETWORK_ERROR, for example, gives errorCode 90001
        // and errorText "NETWORK_ERROR".
        NXToyResult result = NXJsonUtil.fromObject("{}", request.getResultClass());
        result.errorCode = errorCode.getCode();
        result.errorText = errorCode.name();
        result.errorDetail = detail;
        return result;
    }
}
