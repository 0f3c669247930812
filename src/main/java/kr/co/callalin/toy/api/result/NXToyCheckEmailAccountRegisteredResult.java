/*
 * Server answer telling whether an e-mail account exists, nested under "result".
 */
package kr.co.callalin.toy.api.result;

public class NXToyCheckEmailAccountRegisteredResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        // 1: registered, 0: not
        public int isRegistered;
    }
}
