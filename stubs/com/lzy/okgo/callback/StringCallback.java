// Stand-in for OkGo (com.lzy.okgo, served by no registry here): what a request's text answer goes to.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {

    public abstract void onSuccess(Response<String> response);

    public abstract void onError(Response<String> response);
}
