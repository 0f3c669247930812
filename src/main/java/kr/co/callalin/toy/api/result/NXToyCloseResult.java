package kr.co.callalin.toy.api.result;

/**
 * A screen was closed; screenName tells which ("notice").
 */
public class NXToyCloseResult extends NXToyResult {
    public String screenName;
}
