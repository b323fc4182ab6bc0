// Stand-in for the app runtime (io.dcloud SDK): a feature whose public method named by the action
// is called with the page's arguments.
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.json.JSONArray;

public class StandardFeature implements IFeature {

    public void onStart(Context context, Bundle savedInstanceState, String[] runtimeArgs) {
    }

    @Override
    public void init(AbsMgr absMgr, String name) {
    }

    @Override
    public String execute(IWebview webview, String action, String[] args) {
        try {
            Object result = getClass().getMethod(action, IWebview.class, JSONArray.class)
                    .invoke(this, webview, new JSONArray(Arrays.asList(args)));
            return result == null ? null : result.toString();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(action, e);
        }
    }

    @Override
    public void dispose(String name) {
    }
}
