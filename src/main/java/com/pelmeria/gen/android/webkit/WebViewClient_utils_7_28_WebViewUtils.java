/*
 * Connects six WebViewClient callbacks to Runtime.callJSMethod: each override packs its
 * parameters, in declaration order, into an Object array and passes it with the callback name and
 * the expected return type. The constructor registers the instance with Runtime, so this happens
 * before any callback on it. Both shouldOverrideUrlLoading overloads use one name, as do both
 * onReceivedError overloads, so only the argument types tell them apart.
 */
package com.pelmeria.gen.android.webkit;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelmeria.NativeScriptHashCodeProvider;
import com.pelmeria.Runtime;

/**
 * WebViewClient whose callbacks are forwarded to the JavaScript implementation.
 */
public class WebViewClient_utils_7_28_WebViewUtils extends WebViewClient implements NativeScriptHashCodeProvider  {
	public WebViewClient_utils_7_28_WebViewUtils(){
		super();

		Runtime.initInstance(this);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		java.lang.Object[] args = new Object[2];
		args[0] = view;
		args[1] = url;
		// The cast unboxes the returned Object; returning true tells the WebView not to load the
		// URL itself.
		return (boolean)Runtime.callJSMethod(this, "shouldOverrideUrlLoading", boolean.class, args);
	}

	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		java.lang.Object[] args = new Object[2];
		args[0] = view;
		args[1] = request;
		return (boolean)Runtime.callJSMethod(this, "shouldOverrideUrlLoading", boolean.class, args);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		java.lang.Object[] args = new Object[3];
		args[0] = view;
		args[1] = url;
		args[2] = favicon;
		Runtime.callJSMethod(this, "onPageStarted", void.class, args);
	}

	public void onPageFinished(WebView view, String url) {
		java.lang.Object[] args = new Object[2];
		args[0] = view;
		args[1] = url;
		Runtime.callJSMethod(this, "onPageFinished", void.class, args);
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		java.lang.Object[] args = new Object[4];
		args[0] = view;
		// The int error code is autoboxed to an Integer when it is stored in the Object array.
		args[1] = errorCode;
		args[2] = description;
		args[3] = failingUrl;
		Runtime.callJSMethod(this, "onReceivedError", void.class, args);
	}

	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		java.lang.Object[] args = new Object[3];
		args[0] = view;
		args[1] = request;
		args[2] = error;
		Runtime.callJSMethod(this, "onReceivedError", void.class, args);
	}

	/**
	 * Reaches the inherited equals directly, bypassing any override in this class.
	 */
	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}

	/**
	 * Returns the inherited hashCode in the same way.
	 */
	public int hashCode__super() {
		return super.hashCode();
	}

}
