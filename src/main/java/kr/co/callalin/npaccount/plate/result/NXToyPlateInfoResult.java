/*
 * Response shape of the plate call: the base error fields plus a result set with the plate's title
 * and its menu items.
 */
package kr.co.callalin.npaccount.plate.result;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXToyBasePlate;
import kr.co.callalin.toy.api.result.NXToyResult;

public class NXToyPlateInfoResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public String title;
        public List<NXToyBasePlate.Item> items;
    }
}
