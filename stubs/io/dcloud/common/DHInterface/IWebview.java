// Stand-in for the app runtime (io.dcloud SDK): the page that calls a feature; the host implements it.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {

    Context getContext();

    Activity getActivity();

    /** Hands a callback's result to the page's JavaScript. */
    void execCallback(String callbackId, int status, String message);
}
