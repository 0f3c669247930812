package kr.co.callalin.toy.app;

import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.session.model.NXToySession;

import kr.co.callalin.toy.api.request.NXToyRequestType;

/**
 * Builds the request of a request type, its headers taken from the given session.
 */
public class NXToyRequestFactory {

    public static NXToyRequest createRequest(NXToyRequestType type, NXToySession session) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Unsupported request type : " + type);
        }
    }
}
