/*
 * Base answer type. The longer constructors chain to the next-shorter one and fill one more field,
 * so any field not passed keeps its default of 0 or null.
 */
package kr.co.callalin.toy.api.result;

import kr.co.callalin.mdev.util.NXJsonUtil;

/**
 * An answer of the platform server, {"errorCode":0,"errorText":"","result":{...}}; subclasses add
 * their own "result". requestTag tells which request it answers.
 */
public class NXToyResult {
    public int errorCode;
    public String errorText;
    public String errorDetail;
    public int requestTag;

    public NXToyResult() {
    }

    public NXToyResult(int errorCode, String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail) {
        this(errorCode, errorText);
        this.errorDetail = errorDetail;
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail, int requestTag) {
        this(errorCode, errorText, errorDetail);
        this.requestTag = requestTag;
    }

    @Override
    public String toString() {
        // Renders the object through the JSON util instead of the default class-and-hash text.
        return NXJsonUtil.toJsonString(this);
    }
}
