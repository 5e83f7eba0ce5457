/*
 * Callback reporting either a string result on success or a bare failure.
 */
package com.alleza;

public interface HttpDnsListener {
    void httpDNSDataSuccess(String data);

    void httpDNSDataFail();
}
