package kr.co.callalin.toy.api.result;

public class NXToyWebShopResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        /**
         * The link of the shop page's META link, for the game to act on.
         */
        public String meta;
    }
}
