/*
 * Server answer listing policies under "result"; each entry carries only its integer code.
 */
package kr.co.callalin.toy.api.result;

import java.util.List;

import kr.co.callalin.toy.api.result.model.NXToyPolicy;

public class NXToyPolicyResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public List<NXToyPolicy> policy;
    }
}
