/*
 * Response shape of the terms list call: the base result's error fields plus a result set holding
 * the list of terms.
 */
package kr.co.callalin.npaccount.auth.result;

import java.util.List;

import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.model.NXToyTerm;

public class NXToyTermsListResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public List<NXToyTerm> terms;
    }
}
