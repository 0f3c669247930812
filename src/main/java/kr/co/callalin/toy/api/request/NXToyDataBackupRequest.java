package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToySession;

import kr.co.callalin.toy.api.result.NXToyDataBackupResult;

/**
 * Backs up the session's game data; the answer's result.mgToken is the migration token that
 * restores it on another device.
 */
public class NXToyDataBackupRequest extends NXToyBoltRequest {

    public NXToyDataBackupRequest(NXToySession session) {
        setPath("/sdk/migration/backup");
        setResultClass(NXToyDataBackupResult.class);
        setRequestTag(NXToyRequestType.DataBackup.getCode());
        setRequestHeader(session);
    }
}
