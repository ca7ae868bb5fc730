package com.nordedor.android.app;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps the last WebView that was given a page, so that a test can read the HTML that the app
 * handed to it for printing (named in robolectric.properties).
 */
@Implements(WebView.class)
public class LastWebView extends ShadowWebView {
	static WebView last;

	@RealObject
	private WebView webView;

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		last = webView;
	}
}
