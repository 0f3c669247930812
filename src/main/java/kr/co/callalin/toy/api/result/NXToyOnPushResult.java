package kr.co.callalin.toy.api.result;

public class NXToyOnPushResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        /**
         * When the server stored the choice, yyyyMMddHHmmss in UTC.
         */
        public String createdAt;
    }
}
