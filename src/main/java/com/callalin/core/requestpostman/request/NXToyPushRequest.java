/*
 * Builds requests to the push server. The base address is picked from the server environment when
 * the object is constructed. Fixed JSON Content-Type and time zone headers are added at that same
 * point. The body is sent as plain JSON bytes with no encryption, unlike the Bolt requests.
 */
package com.callalin.core.requestpostman.request;

import android.support.v4.util.ArrayMap;

import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.util.NXDateUtil;
import kr.co.callalin.mdev.util.NXJsonUtil;

import java.util.Map;

public class NXToyPushRequest extends NXToyRequest {

	/**
	 * URL_WITHOUT_PATH
	 */
	public static final String LIVE_URL_WITHOUT_PATH = "https://sdk-push.mp.sdk.example";
	public static final String STAGE_URL_WITHOUT_PATH = "http://alpha-sdk-push.mp.sdk.example";
	public static final String DEVELOPMENT_URL_WITHOUT_PATH = "http://qa-sdk-push.mp.sdk.example";
	public static final String QA_URL_WITHOUT_PATH = "http://qa-sdk-push.mp.sdk.example";
	public static String LOCAL_URL_WITHOUT_PATH = STAGE_URL_WITHOUT_PATH;
	
	
	/**
	 * Header field name
	 */
	private static final String TIME_ZONE_UTC_HEADER_FIELD_NAME = "timeZone";
	private static final String CONTENT_TYPE_HEADER_FIELD_NAME = "Content-Type";
	private static final String CONTENT_TYPE_HEADER_FIELD_VALUE = "application/json";

	
	public NXToyPushRequest() {
		
		switch(NXToyServerURL.getServerEnvironments()) {
		case Live:
			super.setHttpURLWithoutPath(LIVE_URL_WITHOUT_PATH);
			break;
		case Stage:
			super.setHttpURLWithoutPath(STAGE_URL_WITHOUT_PATH);
			break;
		case Development:
			// The Development environment is sent to the QA push address.
			super.setHttpURLWithoutPath(QA_URL_WITHOUT_PATH);
			break;
		case Local:
			super.setHttpURLWithoutPath(LOCAL_URL_WITHOUT_PATH);
			break;
		}
		
		
		
		// Headers are set once in the constructor, so the time zone offset is the one in effect
		// when the request was built.
		Map<String, String> headerArgs = new ArrayMap<String, String>();
		headerArgs.put(CONTENT_TYPE_HEADER_FIELD_NAME, CONTENT_TYPE_HEADER_FIELD_VALUE);
		headerArgs.put(TIME_ZONE_UTC_HEADER_FIELD_NAME, NXDateUtil.getCurrentTimeZoneOffset());
		ToyLog.d("Set message header : " + headerArgs.toString());
        super.putMessageHeader(headerArgs);
	}
	
	protected void setMessageBody(Map<String, Object> bodyArguments) {
		// bodyArguments must not be null, since toString is called on it before it is serialized.
		ToyLog.d("BodyArguments : " + bodyArguments.toString());
		NXJsonUtil jsonUtil = new NXJsonUtil();
		super.setMessageBody(jsonUtil.toJsonString(bodyArguments).getBytes());
	}
}
