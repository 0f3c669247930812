/*
 * Models a login response as a ResultSet with account number, token, new-user flag, result kind
 * and term list, and passes the return code, message and optional raw response to NXToyResult.
 */
package kr.co.callalin.toy.api.result;

import java.util.List;

import kr.co.callalin.mdev.reflect.NXClassInfo;
import kr.co.callalin.toy.api.result.model.NXToyTerm;

public class NXToyLoginResult extends NXToyResult {

    public static final int LOGIN_RESULT_TYPE_LOGIN  = 0;
    public static final int LOGIN_RESULT_TYPE_LINK   = 1;
    public static final int LOGIN_RESULT_TYPE_CHANGE = 2;

    /**
     * Created in every constructor, so result is never null, even for a result built only from an
     * error code.
     */
    public ResultSet result = new ResultSet();
    public class ResultSet extends NXClassInfo {
        public long npSN;
        public String npToken;
        public int isNewUser;
        // One of the LOGIN_RESULT_TYPE_* constants
        public int loginResultType;
        public List<NXToyTerm> termsAgree;
        public String umKey;
    }

    public NXToyLoginResult() {
    }

    public NXToyLoginResult(int returnCode, String returnMessage)
    {
        super(returnCode, returnMessage);
    }

    public NXToyLoginResult(int returnCode, String returnMessage, String response)
    {
        super(returnCode, returnMessage, response);
    }
}
