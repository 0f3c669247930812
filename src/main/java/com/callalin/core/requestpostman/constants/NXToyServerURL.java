/*
 * Keeps one process-wide server environment, Live by default, and turns it into the base address
 * for the page server and for the webshop server. The environment sits in a static mutable field,
 * so setServerEnvironments changes what every later lookup returns. The request classes also read
 * this field in their constructors, so a change only reaches requests built after it.
 */
package com.callalin.core.requestpostman.constants;

import com.callalin.core.log.ToyLog;

public class NXToyServerURL {

	/***
	 * Addresses
	 */
	private static final String LIVE_WEBSHOP_URL = "https://shop.mp.sdk.example";
	private static final String STAGE_WEBSHOP_URL = "http://alpha-shop.mp.sdk.example";
	private static final String DEVELOPMENT_WEBSHOP_URL = "https://dev-shop.mp.sdk.example";
	private static String LOCAL_WEBSHOP_URL = "http://alpha-page.mp.sdk.example";

	public static enum ServerEnvironments {
		Live ("Live"),
		Stage("Stage"),
		Development("Development"),
		Local("Local");
		
		ServerEnvironments(String name) {
			this.value = name;
		}
		public String getValue() {
			return this.value;
		}
		
		private String value;
	}
	
	/**
	 * Static and shared by all callers; it is read at call time, never cached, so the last value
	 * set wins.
	 */
	private static ServerEnvironments SERVER_ENVIRONMENTS = ServerEnvironments.Live; 
	


	/***
	 * Pages
	 */
	private static final String LIVE_PAGE_URL = "https://m-page.sdk.example";
	private static final String STAGE_PAGE_URL = "http://alpha-page.mp.sdk.example";
	private static final String DEVELOPMENT_PAGE_URL = "https://mt-page.sdk.example";
	private static String LOCAL_PAGE_URL = STAGE_PAGE_URL;

	
	
	/**
	 * Instances carry no state; the constructor only logs the current environment.
	 */
	public NXToyServerURL() {
		ToyLog.d("Server URL is " + SERVER_ENVIRONMENTS.getValue());
	}

	public static ServerEnvironments getServerEnvironments() {
		return SERVER_ENVIRONMENTS;
	}
	
	public static void setServerEnvironments(ServerEnvironments environments) {
		SERVER_ENVIRONMENTS = environments;
	}
	
	public static String getPageServerURL() {
		// All four enum constants have a case, so no current value reaches the final return; a
		// null environment makes this switch throw NullPointerException.
		switch (SERVER_ENVIRONMENTS) {
		case Live:
			return LIVE_PAGE_URL;
		case Stage:
			return STAGE_PAGE_URL;
		case Development:
			return DEVELOPMENT_PAGE_URL;
		case Local:
			return LOCAL_PAGE_URL;
		}
		return LIVE_PAGE_URL;
	}
	
	public static String getWebshopServerURL() {
		switch (SERVER_ENVIRONMENTS) {
		case Live:
			return LIVE_WEBSHOP_URL;
		case Stage:
			return STAGE_WEBSHOP_URL;
		case Development:
			return DEVELOPMENT_WEBSHOP_URL;
		case Local:
			return LOCAL_WEBSHOP_URL;
		}
		return LIVE_WEBSHOP_URL;
	}
}
