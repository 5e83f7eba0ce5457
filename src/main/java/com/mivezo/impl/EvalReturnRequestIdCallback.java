/*
 * Single method that receives an evaluation's request id as a string.
 */
package com.mivezo.impl;

public interface EvalReturnRequestIdCallback {
    void onGetEvalRequestId(String requestId);
}
