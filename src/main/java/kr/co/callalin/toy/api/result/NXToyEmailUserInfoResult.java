package kr.co.callalin.toy.api.result;

/**
 * Its fields come at the top of the answer, beside errorCode, not under "result".
 */
public class NXToyEmailUserInfoResult extends NXToyResult {
    public String email;
    public Extend extend = new Extend();

    public static class Extend {
        public String id;
    }
}
