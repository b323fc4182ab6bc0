/*
 * Feature plugin that answers web view calls by method name; only "test" yields a value, a fixed
 * string wrapped by JSUtil as a JS variable.
 */
package cn.selmetro.platform.webview;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

public class WebViewMode_FeatureImpl implements IFeature {
    
    @Override
    public void init(AbsMgr absMgr, String name) {
        
    }
    
    @Override
    public String execute(IWebview iWebview, String method, String[] args) {
        // Any other method name leaves this null, and null is returned.
        String result = null;
        
        if ("test".equals(method)) {
            result = JSUtil.wrapJsVar("xxxxxxxxxx");
        }
        return result;
    }
    
    @Override
    public void dispose(String s) {
    
    }
}
