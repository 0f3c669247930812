/*
 * Builds requests to the store server, picking the base address from the server environment when
 * the object is constructed. The constructor adds headers for form-urlencoded Content-Type and
 * time zone. The body becomes key=value pairs, URL-encoded as UTF-8, and is written only for
 * non-GET methods. The request method must be set before setMessageBody, because the method is
 * read at that call.
 */
package com.callalin.core.requestpostman.request;

import android.support.v4.util.ArrayMap;

import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.util.NXDateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class NXToyStoreRequest extends NXToyRequest {

	/**
	 * URL_WITHOUT_PATH
	 */
	public static final String LIVE_URL_WITHOUT_PATH = "https://stamp.mp.sdk.example";
	public static final String STAGE_URL_WITHOUT_PATH = "http://pre-stamp.mp.sdk.example";
	public static final String DEVELOPMENT_URL_WITHOUT_PATH = "http://alpha-stamp.mp.sdk.example";
	/**
	 * Not final; Local starts out with the Development address.
	 */
	public static String LOCAL_URL_WITHOUT_PATH = DEVELOPMENT_URL_WITHOUT_PATH;
		
	/**
	 * Header key
	 */
	private static final String TIME_ZONE_UTC_HEADER_FIELD_NAME = "timeZone";
	/**
	 * Public header name; this class never puts it itself.
	 */
	public static final String X_TOY_TICKET_HEADER_FIELD_NAME = "X-Toy-Ticket";
	private static final String CONTENT_TYPE_HEADER_FIELD_NAME = "Content-Type";
	private static final String CONTENT_TYPE_HEADER_FIELD_VALUE = "application/x-www-form-urlencoded";


	
	public NXToyStoreRequest() {
		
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
		
		
		Map<String, String> headerArgs = new ArrayMap<String, String>();
		headerArgs.put(CONTENT_TYPE_HEADER_FIELD_NAME, CONTENT_TYPE_HEADER_FIELD_VALUE);
		headerArgs.put(TIME_ZONE_UTC_HEADER_FIELD_NAME, NXDateUtil.getCurrentTimeZoneOffset());
		ToyLog.d("Set message header : " + headerArgs.toString());
        super.putMessageHeader(headerArgs);
	}

	private static final String URL_ENCODING_CHARSET = "UTF-8";

	protected void setMessageBody(Map<String, Object> bodyArgs) {
		// For GET, or when bodyArgs is null, the message body is left as it was.
		if(getMethod() != NXToyRequestMethod.GET && bodyArgs != null) {
			ToyLog.d("BodyArguments : " + bodyArgs.toString());
	        StringBuilder args = new StringBuilder();
	        byte[] encodedMessageBody;
			try {
				Iterator<Map.Entry<String, Object>> entries = bodyArgs.entrySet().iterator();
				while (entries.hasNext()) {
				    Map.Entry<String, Object> entry = entries.next();
					// Example: key "a b" with value "x&y" becomes "a+b=x%26y&". Every pair ends
					// with '&', so the body also ends with one.
					args.append(URLEncoder.encode(entry.getKey(), URL_ENCODING_CHARSET));
					args.append('=');
					// Each value must be a non-null String: other types fail the cast, and
					// URLEncoder rejects null.
					args.append(URLEncoder.encode((String) entry.getValue(), URL_ENCODING_CHARSET));
					args.append('&');
				}
				// URL-encoded output is all ASCII, so the platform default charset gives the same
				// bytes.
				encodedMessageBody = args.toString().getBytes();
			} catch (UnsupportedEncodingException e) {
				// UTF-8 must be supported on every Java platform, so this branch is not expected
				// to run; if it did, the body would be set to null.
				encodedMessageBody = null;
			}
	        super.setMessageBody(encodedMessageBody);
	        
		}
	}
}
