/*
 * A single callback that receives a request's result, successes and errors alike; callers branch
 * on errorCode.
 */
package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyResult;

public interface NXToyRequestListener {
    void onComplete(NXToyResult result);
}
