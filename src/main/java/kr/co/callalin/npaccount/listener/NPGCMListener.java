/*
 * A single callback that reports an outcome as an int status.
 */
package kr.co.callalin.npaccount.listener;

public interface NPGCMListener {
    void onResult(int status);
}
