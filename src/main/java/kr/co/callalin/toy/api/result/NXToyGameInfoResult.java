package kr.co.callalin.toy.api.result;

import java.util.List;

/**
 * The game's service information: title, age rating (0, 12, 15, 18, 99 for test) with the
 * contents that gave it, and the company running the service.
 */
public class NXToyGameInfoResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public String title;
        public int grbRating;
        public List<String> grbField;
        public String company;
        public String companyNo;
    }
}
