/*
 * Answer to a policy check: one integer code under "result".
 */
package kr.co.callalin.toy.api.result;

public class NXToyValidatePolicyResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public int code;
    }
}
