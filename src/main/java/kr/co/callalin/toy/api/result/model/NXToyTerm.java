package kr.co.callalin.toy.api.result.model;

/**
 * One term (terms of service, privacy policy, ...) as the server sends it.
 */
public class NXToyTerm {
    public int termID;
    public String title;
}
