/*
 * One policy entry of a policy list, identified by its code.
 */
package kr.co.callalin.toy.api.result.model;

public class NXToyPolicy {
    public int code;
}
