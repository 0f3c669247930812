/*
 * Single-method callback that is handed an answer; a lambda can implement it.
 */
package kr.co.callalin.toy.listener;

import kr.co.callalin.toy.api.result.NXToyResult;

public interface NPListener {
    void onResult(NXToyResult result);
}
