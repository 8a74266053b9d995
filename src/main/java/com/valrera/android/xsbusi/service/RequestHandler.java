package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.module.BaseRespBean;

/**
 * Answers of BaseService.postRequest, called on the main looper.
 */
public interface RequestHandler<R extends BaseRespBean> {

    /** The server answered code 0. */
    void onPostRequestSuccess(String url, R data, String msg);

    /** The server answered another code. */
    void onPostRequestFail(String url, int code, String msg);

    /** No usable answer came back. */
    void onPostRequestServerError(String url, String action, String msg);
}
