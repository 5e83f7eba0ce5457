/*
 * Callback for a response: string data on success, or a failure with no payload.
 */
package com.alleza;

public interface ResponseCallback {
    void responseSuccess(String data);

    void responseFail();
}
