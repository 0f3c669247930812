/*
 * Response shape of the banner list call: the base error fields plus the list of banners.
 */
package kr.co.callalin.npaccount.promotion.result;

import java.util.List;

import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.model.NXToyBanner;

public class NXToyBannerListResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public NXToyBannerListResult() {
    }

    /**
     * Lets a caller build a result that carries an error code and text, handed to the base
     * constructor.
     */
    public NXToyBannerListResult(int errorCode, String errorText) {
        super(errorCode, errorText);
    }

    public static class ResultSet {
        public List<NXToyBanner> bannerList;
    }
}
