/*
 * Gson target for failure bodies that hold an error object with code, message and type;
 * processFail falls back to an ordinary result when error is null.
 */
package kr.co.callalin.android.sns.nxnet.api.result;

import kr.co.callalin.mdev.reflect.NXClassInfo;

public class NPNXNetErrorResult extends NXClassInfo{
    public NXNetErrorResultSet error;

    public class NXNetErrorResultSet extends NXClassInfo{
        public int code;
        public String message;
        public String type;
    }
}
