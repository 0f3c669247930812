/*
 * Builds API requests whose base address is chosen from the server environment when the object is
 * constructed. The body map is serialized to JSON and passed through NXCrypto with the configured
 * encrypt type. The header map carries npsn in clear text and an npparams field: a JSON map of app
 * and device values, encrypted and written as hex. Encrypt and decrypt types both start as NONE
 * and are read only when setMessageBody or setRequestHeader runs, so callers set them, and an
 * optional crypto key, before those calls.
 */
package com.callalin.core.requestpostman.request;

import com.callalin.core.NXToyVersion;
import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXDateUtil;
import kr.co.callalin.mdev.util.NXJsonUtil;

import java.util.HashMap;
import java.util.Map;

public class NXToyBoltRequest extends NXToyRequest{
	
	/**
	 * URL_WITHOUT_PATH
	 */	
	public static final String LIVE_URL_WITHOUT_PATH = "https://m-api.sdk.example";
	public static final String STAGE_URL_WITHOUT_PATH = "https://alpha-m-api.mp.sdk.example";
	public static final String DEVELOPMENT_URL_WITHOUT_PATH = "https://mt-api.sdk.example";
	/**
	 * Not final; Local starts out with the Stage address.
	 */
	public static String LOCAL_URL_WITHOUT_PATH = STAGE_URL_WITHOUT_PATH;


	/**
	 * Header field name
	 */
	private static final String APP_VERSION_CODE_HEADER_FILED_NAME = "appVersionNumber";
	private static final String OS_TYPE_HEADER_FIELD_NAME = "os";
	private static final String SDK_VERSION_HEADER_FIELD_NAME = "sdkVer";
	private static final String NPPARAMS_HEADER_FIELD_NAME = "npparams";
	private static final String NPSN_HEADER_FIELD_NAME = "npsn";
	private static final String ACCEPT_LANGUAGE_HEADER_FIELD_NAME = "acceptLanguage";
	private static final String ACCEPT_COUNTRY_HEADER_FIELD_NAME = "acceptCountry";
	private static final String UUID_HEADER_FIELD_NAME = "uuid";
	private static final String UUID2_HEADER_FIELD_NAME = "uuid2";
	private static final String CHARSET_HEADER_FIELD_NAME = "charset";
	private static final String CHARSET_HEADER_FIELD_VALUE = "utf-8";
	private static final String ANDROID_ADVERTISING_ID_HEADER_FIELD_NAME = "adid";
	private static final String TIME_ZONE_UTC_HEADER_FIELD_NAME = "timeZone";
	private static final String APP_ID_HEADER_FIELD_NAME = "appId";
	private static final String SERVICE_ID_HEADER_FIELD_NAME = "svcID";
	private static final String NPTOKEN_HEADER_FIELD_NAME = "npToken";
	private static final String MODEL_HEADER_FIELD_NAME = "model";
	private static final String MNC_HEADER_FIELD_NAME = "mnc";
	private static final String MCC_HEADER_FIELD_NAME = "mcc";
	private static final String CARRIER_NAME_HEADER_FIELD_NAME = "carrierName";
	/**
	 * HMAC-SHA256 key used to hash the advertising id before it goes in the gaid header.
	 */
	private static final String GAID_ENCODING_KEY = "GAID_HMAC_KEY_PLACEHOLDER";
	private static final String GAID_HEADER_FIELD_NAME = "gaid";

	/**
	 * Any value below 1, including this default 0, makes setMessageBody use the session npsn as
	 * its key.
	 */
	protected long cryptoKey = 0L;
	protected NXToyCryptoType encryptType;
	protected NXToyCryptoType decryptType;

	public NXToyBoltRequest() {
		// The environment is read once here; changing it later does not move an already built
		// request.
		switch(NXToyServerURL.getServerEnvironments()) {
		case Live:
			super.setHttpURLWithoutPath(LIVE_URL_WITHOUT_PATH);
			break;
		case Stage:
			super.setHttpURLWithoutPath(STAGE_URL_WITHOUT_PATH);
			break;
		case Development:
			super.setHttpURLWithoutPath(DEVELOPMENT_URL_WITHOUT_PATH);
			break;
		case Local:
			super.setHttpURLWithoutPath(LOCAL_URL_WITHOUT_PATH);
			break;
		}		
		
		encryptType = NXToyCryptoType.NONE;
		decryptType = NXToyCryptoType.NONE;
	}

    protected void setMessageBody(Map<String, Object> bodyArgs) {
    	ToyLog.d("BodyArguments", "bodyArgs",bodyArgs);
    	// Example: with cryptoKey 0 and a session npsn of 12345 the key is 12345; with cryptoKey
    	// 777 the key is 777.
    	long cryptoKey = ( this.cryptoKey < 1L ) ? NXToySessionManager.getInstance().getSession().getNpsn() : this.cryptoKey;
    	NXCrypto crypto = new NXCrypto();
    	NXJsonUtil jsonUtil = new NXJsonUtil();
    	
    	// The JSON text is turned into bytes before encryption; with type NONE these bytes are
    	// passed to NXCrypto unchanged by this class.
    	final byte[] bodyJsonToBytes = crypto.encrypt(jsonUtil.toJsonString(bodyArgs).getBytes(), encryptType, cryptoKey);
        super.setMessageBody(bodyJsonToBytes);
    }

    /**
     * This class only stores decryptType and never applies it itself.
     */
    public NXToyCryptoType getDecryptType() {
    	return decryptType;
    }

    /**
     * Must be set before setMessageBody and setRequestHeader, because both read it at call time.
     */
    public void setEncryptType(NXToyCryptoType encryptType) {
		this.encryptType = encryptType;
	}
    
    public void setDecryptType(NXToyCryptoType decryptType) {
		this.decryptType= decryptType;
	}
    
	/**
	 * A null session falls back to the session manager's current session. The resulting headers
	 * are added through putMessageHeader.
	 */
	public void setRequestHeader(NXToySession session) {
		if(session == null)
			session = NXToySessionManager.getInstance().getSession();
		
		Map<String, String> headerArgs = new HashMap<String, String>();
		NXToyCommonPreferenceController commonPreferenceController = NXToyCommonPreferenceController.getInstance();
		// npsn is sent in clear text, and the same npsn is the key that encrypts npparams below.
		headerArgs.put(NPSN_HEADER_FIELD_NAME, Long.toString(session.getNpsn()));
		
		String npParamsJson;
		String npParamsHex;
		Map<String, Object> npParamValues = new HashMap<String, Object>();
		npParamValues.put(SDK_VERSION_HEADER_FIELD_NAME, NXToyVersion.VERSION);
		npParamValues.put(OS_TYPE_HEADER_FIELD_NAME, commonPreferenceController.getOs());
		// The service id always comes from the manager's current session, even when a different
		// session was passed in.
		npParamValues.put(SERVICE_ID_HEADER_FIELD_NAME, NXToySessionManager.getInstance().getSession().getServiceId());
		npParamValues.put(NPTOKEN_HEADER_FIELD_NAME, session.getNptoken());
		npParamValues.put(APP_VERSION_CODE_HEADER_FILED_NAME, commonPreferenceController.getAppVersionCode());
		npParamValues.put(APP_ID_HEADER_FIELD_NAME, commonPreferenceController.getAppId());
		npParamValues.put(TIME_ZONE_UTC_HEADER_FIELD_NAME, NXDateUtil.getCurrentTimeZoneOffset());
		npParamValues.put(ANDROID_ADVERTISING_ID_HEADER_FIELD_NAME, commonPreferenceController.getAdvertisingId());
		npParamValues.put(MNC_HEADER_FIELD_NAME, commonPreferenceController.getMNC());
		npParamValues.put(MCC_HEADER_FIELD_NAME, commonPreferenceController.getMCC());
		npParamValues.put(MODEL_HEADER_FIELD_NAME, commonPreferenceController.getDeviceModel());
		npParamValues.put(CARRIER_NAME_HEADER_FIELD_NAME, commonPreferenceController.getCarrierName());
		
		NXJsonUtil jsonUtil = new NXJsonUtil();
		npParamsJson = jsonUtil.toJsonString(npParamValues);
		try {
			// The key here is always the session npsn, never the cryptoKey field that
			// setMessageBody uses.
			byte[] encryptedNpparams = new NXCrypto().encrypt(npParamsJson.getBytes(), encryptType, session.getNpsn());
			npParamsHex = NXByteUtil.bytesToHexString(encryptedNpparams);
			headerArgs.put(NPPARAMS_HEADER_FIELD_NAME, npParamsHex);
		} catch (Exception e) {
			ToyLog.e("Catch exception. message is " + e.getMessage());
			e.printStackTrace();
		}
		
		headerArgs.put(ACCEPT_LANGUAGE_HEADER_FIELD_NAME, commonPreferenceController.getLocale());
		headerArgs.put(ACCEPT_COUNTRY_HEADER_FIELD_NAME, commonPreferenceController.getCountry());
		headerArgs.put(UUID_HEADER_FIELD_NAME, commonPreferenceController.getUUID());
		headerArgs.put(UUID2_HEADER_FIELD_NAME, commonPreferenceController.getUUID2());

		headerArgs.put(CHARSET_HEADER_FIELD_NAME, CHARSET_HEADER_FIELD_VALUE);
		
		// The same advertising id also goes unhashed into npparams as adid. An empty id is sent as
		// an empty gaid, and if hashing throws, gaid keeps its unhashed value.
		String gaid = commonPreferenceController.getAdvertisingId();
		if( !gaid.isEmpty() ) {
			try {
				gaid = NXCrypto.encodeHmacSha256ToHexString(GAID_ENCODING_KEY, gaid);
			} catch (Exception e) {
				ToyLog.e("Catch exception. message is " + e.getMessage());
				e.printStackTrace();
			}
		}
		headerArgs.put(GAID_HEADER_FIELD_NAME, gaid);
		
		ToyLog.d("Set message header : " + headerArgs);
        super.putMessageHeader(headerArgs);
	}

	/**
	 * Shortcut that builds the headers from the manager's current session.
	 */
	protected void setRequestHeader() {
		this.setRequestHeader(null);
	}

	public long getCryptoKey() {
		return cryptoKey;
	}

	/**
	 * Affects only the body key; values below 1 switch back to the session npsn.
	 */
	public void setCryptoKey(long cryptoKey) {
		this.cryptoKey = cryptoKey;
	}

}
