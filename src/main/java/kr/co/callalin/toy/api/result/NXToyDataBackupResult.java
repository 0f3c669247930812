package kr.co.callalin.toy.api.result;

public class NXToyDataBackupResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        /**
         * The migration token, 16 upper-case letters and digits.
         */
        public String mgToken;
    }
}
