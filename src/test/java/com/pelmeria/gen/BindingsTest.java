/*
 * Checks that generated binding classes forward each call to the handler registered for their
 * class with Runtime.register. A handler records the method name and the arguments in call order,
 * and its return value becomes the result of the call. The WebViewClient binding is checked for
 * its URL-loading, page and error callbacks. The NativeScriptCallback binding is checked for its
 * success and error calls. Robolectric supplies WebView and Uri on the JVM.
 */
package com.pelmeria.gen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.pelmeria.Runtime;
import com.pelmeria.gen.android.webkit.WebViewClient_utils_7_28_WebViewUtils;
import com.pelmeria.gen.com.dft.onyxjava.NativeScriptCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    /**
     * The two lists grow in step, so index i of each describes the i-th forwarded call.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Object[]> calls = new ArrayList<>();

    /**
     * Every call through the generated class records its name and arguments, then returns answer
     * unchanged.
     */
    private void register(Class<?> generated, Object answer) {
        Runtime.register(generated, (methodName, args) -> {
            names.add(methodName);
            calls.add(args);
            return answer;
        });
    }

    @Test
    public void webViewClientCallbacksReachTheJavaScriptSide() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        // Anonymous request defining only the getters. Because it has no equals, the recorded
        // arguments match it by identity.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://example.test/b"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
        // With true as the answer, both shouldOverrideUrlLoading overloads must return true.
        register(WebViewClient_utils_7_28_WebViewUtils.class, true);
        WebViewClient_utils_7_28_WebViewUtils client = new WebViewClient_utils_7_28_WebViewUtils();

        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.test/a"));
        assertTrue(client.shouldOverrideUrlLoading(view, request));
        client.onPageStarted(view, "https://example.test/a", null);
        client.onPageFinished(view, "https://example.test/a");
        client.onReceivedError(view, -2, "host lookup", "https://example.test/c");
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        client.onReceivedError(view, request, error);

        assertEquals(List.of("shouldOverrideUrlLoading", "shouldOverrideUrlLoading", "onPageStarted",
                "onPageFinished", "onReceivedError", "onReceivedError"), names);
        assertArrayEquals(new Object[]{view, "https://example.test/a"}, calls.get(0));
        assertArrayEquals(new Object[]{view, request}, calls.get(1));
        assertArrayEquals(new Object[]{view, "https://example.test/a", null}, calls.get(2));
        // The int error code arrives boxed, so the expected array holds Integer.valueOf(-2).
        assertArrayEquals(new Object[]{view, Integer.valueOf(-2), "host lookup", "https://example.test/c"}, calls.get(4));
        assertArrayEquals(new Object[]{view, request, error}, calls.get(5));

        // Registering again with false makes a new instance return false, which shows the result
        // comes from the handler.
        register(WebViewClient_utils_7_28_WebViewUtils.class, false);
        assertFalse(new WebViewClient_utils_7_28_WebViewUtils().shouldOverrideUrlLoading(view, "x"));
    }

    @Test
    public void callbackHandsOverItsValuesInOrder() {
        // success and error return void, so the answer is null.
        register(NativeScriptCallback.class, null);
        NativeScriptCallback callback = new NativeScriptCallback();

        callback.success("a", "b", "c", "d", "e", 1.5, 2.5, 3.5);
        callback.error("went wrong");

        assertEquals(List.of("success", "error"), names);
        // The doubles arrive boxed. Because the literals 1.5, 2.5 and 3.5 are exact in binary,
        // equals matches them.
        assertArrayEquals(new Object[]{"a", "b", "c", "d", "e", 1.5, 2.5, 3.5}, calls.get(0));
        assertArrayEquals(new Object[]{"went wrong"}, calls.get(1));
    }
}
