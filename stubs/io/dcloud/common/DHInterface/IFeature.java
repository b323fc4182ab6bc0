// Stand-in for the app runtime (io.dcloud SDK): a feature that the page's JavaScript calls.
package io.dcloud.common.DHInterface;

public interface IFeature {

    void init(AbsMgr absMgr, String name);

    String execute(IWebview webview, String action, String[] args);

    void dispose(String name);
}
