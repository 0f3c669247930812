/*
 * Keeps the callback from either WebView file-input entry point and starts a chooser for any
 * openable file. The getters and setters let the activity's result handler answer the kept
 * callback and clear it.
 */
package kr.co.callalin.mdev.android.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Opens a file chooser for a page's file input. The chooser is started for result with
 * request code 1; whoever receives that result answers the callback kept here.
 */
public class NXWebChromeClient extends WebChromeClient {
	public static final int FILE_CHOOSER_REQUEST_CODE = 1;

	protected Activity activity;
	private ValueCallback<Uri[]> filePathCallback;
	private ValueCallback<Uri> uploadMessage;

	public NXWebChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		this.filePathCallback = filePathCallback;
		showFileSelector();
		// Returning true tells the WebView the callback was taken; it must later be called, with
		// null if nothing was picked.
		return true;
	}

	/**
	 * File input of WebViews before 5.0.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		// Same flow as onShowFileChooser, but the older single-Uri callback is kept instead.
		uploadMessage = uploadMsg;
		showFileSelector();
	}

	protected void showFileSelector() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Any MIME type, so every openable file is offered whatever the page accepts.
		intent.setType("*/*");
		activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_REQUEST_CODE);
	}

	public ValueCallback<Uri[]> getFilePathCallback() {
		return filePathCallback;
	}

	public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
		this.filePathCallback = filePathCallback;
	}

	public ValueCallback<Uri> getUploadMessage() {
		return uploadMessage;
	}

	public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
		this.uploadMessage = uploadMessage;
	}
}
