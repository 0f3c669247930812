/*
 * Common result handed to listeners: error_code 0 means success, other values come from the
 * request's code constants or mapped server codes, and requestTag names the request type on the
 * error paths that set it.
 */
package kr.co.callalin.android.sns.nxnet.api.result;

import kr.co.callalin.mdev.reflect.NXClassInfo;

public class NPNXNetResult extends NXClassInfo {
    public int requestTag;
    public int error_code;
    public String error_message;
    public String error_description;


    /**
     * Gson uses this constructor, so fields absent from the JSON keep 0 and empty strings.
     */
    public NPNXNetResult() {
        this.error_code = 0;
        this.error_message = "";
        this.error_description = "";
    }

    public NPNXNetResult(int errorCode, String errorMessage, String errorDescription, int requestTag) {
        this(errorCode, errorMessage, errorDescription);
        this.requestTag = requestTag;
    }

    public NPNXNetResult(int errorCode, String errorMessage, String errorDescription) {
        this.error_code = errorCode;
        this.error_message = errorMessage;
        this.error_description = errorDescription;
    }

    /**
     * The message doubles as the description.
     */
    public NPNXNetResult(int errorCode, String errorMessage) {
        error_code = errorCode;
        error_message = errorMessage;
        this.error_description = errorMessage;
    }
}
