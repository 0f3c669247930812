/*
 * Holds a numeric code and a message from a response body.
 */
package kr.co.callalin.android.sns.nxnet.api.result;

import kr.co.callalin.mdev.reflect.NXClassInfo;

public class NPNXNetSuccessResult extends NXClassInfo{
    public int code;
    public String message;
}
