// Stand-in for XSnow's ACallback: result callback of a ViseHttp request; T decides how the JSON body is read.
package com.vise.xsnow.http.callback;

public abstract class ACallback<T> {
    public abstract void onSuccess(T data);

    public abstract void onFail(int errCode, String errMsg);
}
