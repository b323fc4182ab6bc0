// Stand-in for the app runtime (io.dcloud SDK): hands results to the page's JavaScript.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {

    public static final int OK = 1;

    public static String wrapJsVar(String value) {
        return JSONObject.quote(value);
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        // keepCallback is ignored here; every call just hands the message to the page.
        webview.execCallback(callbackId, status, message);
    }
}
