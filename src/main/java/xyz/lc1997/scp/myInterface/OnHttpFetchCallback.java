/*
 * Result callback for fetches identified by an id string: failure passes an error code, success
 * passes the response text and a source code, and isPause answers whether to pause.
 */
package xyz.lc1997.scp.myInterface;

/**
 * 网络请求回调
 */

public interface OnHttpFetchCallback {

    int NETWORK_SUCCESS_RESPONSE_CACHE = 1; //返回缓存的结果
    int NETWORK_SUCCESS_RESPONSE_NETWORK = 0; //返回网络请求的结果
    int NETWORK_SUCCESS_RESPONSE_UNKNOWN = -1; //未知来源

    /**
     * These values overlap the source codes, so 1 means timeout here but cache above.
     */
    int NETWORK_ERROR_TIMEOUT = 1; //超时错误
    int NETWORK_ERROR_UNKNOWN = 0; //未知错误
    int NETWORK_ERROR_CONNECT = 2; //网络连接错误

    //如果本次网络请求失败，请回调此方法
    void onHttpLoadFailure(String id, int errorCode);

    //如果本次网络请求成功，请回调此方法
    void onHttpLoadSuccess(String id, String msg, int from);

    //是否暂停
    boolean isPause();
}
