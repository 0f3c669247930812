package kr.co.callalin.toy.api.result;

/**
 * A share was started; result.shareAppNo tells through what (NPShareDialog.ShareType: 0 band,
 * 1 line, 2 twitter, 3 facebook, 4 sms, 5 e-mail).
 */
public class NXToyShareResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public NXToyShareResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
    }

    public static class ResultSet {
        public int shareAppNo;
    }
}
