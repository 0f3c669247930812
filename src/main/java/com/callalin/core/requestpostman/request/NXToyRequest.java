/*
 * Describes one server call. Its defaults are POST, an empty path and the base NXToyResult class.
 * Subclasses set the path, body, result class and tag through the protected setters. Callers set
 * the base URL, headers and listener. execAsync hands the request to the NXToyRequestPostman
 * singleton, which reads the getters on a worker thread.
 */
package com.callalin.core.requestpostman.request;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.result.NXToyResult;

/**
 * One server call: base URL and path, method, headers, body, and the result class its answer is
 * parsed into. NXToyRequestPostman sends it.
 */
public class NXToyRequest {
    /**
     * Null until set, in which case getURL starts with "null".
     */
    private String httpURLWithoutPath;
    private String path = "";
    private NXToyRequestMethod method = NXToyRequestMethod.POST;
    /**
     * Insertion order is kept. Through putMessageHeader, a later value for the same key replaces
     * the earlier one.
     */
    private final Map<String, String> messageHeader = new LinkedHashMap<String, String>();
    private byte[] messageBody;
    private Class<? extends NXToyResult> resultClass = NXToyResult.class;
    private int requestTag;
    private NXToyRequestListener listener;

    public void setHttpURLWithoutPath(String httpURLWithoutPath) {
        this.httpURLWithoutPath = httpURLWithoutPath;
    }

    public String getPath() {
        return path;
    }

    protected void setPath(String path) {
        this.path = path;
    }

    public String getURL() {
        return httpURLWithoutPath + path;
    }

    public NXToyRequestMethod getMethod() {
        return method;
    }

    public void putMessageHeader(Map<String, String> headers) {
        messageHeader.putAll(headers);
    }

    public Map<String, String> getMessageHeader() {
        return messageHeader;
    }

    protected void setMessageBody(byte[] messageBody) {
        this.messageBody = messageBody;
    }

    public byte[] getMessageBody() {
        return messageBody;
    }

    public Class<? extends NXToyResult> getResultClass() {
        return resultClass;
    }

    protected void setResultClass(Class<? extends NXToyResult> resultClass) {
        this.resultClass = resultClass;
    }

    public int getRequestTag() {
        return requestTag;
    }

    protected void setRequestTag(int requestTag) {
        this.requestTag = requestTag;
    }

    public void setListener(NXToyRequestListener listener) {
        this.listener = listener;
    }

    public void execAsync() {
        // Returns at once. The listener is called later on the main thread, and the worker reads
        // this object's fields concurrently with any change made after this call.
        NXToyRequestPostman.getInstance().postRequest(this, listener);
    }
}
