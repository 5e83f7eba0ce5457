/*
 * Receives a JSON network result; overriding the error hook is optional.
 */
package com.quanozo.saassdk;

import org.json.JSONObject;

interface ICallback {
    void onResult(JSONObject result);
    default void onError(String code, String msg) {}
}
