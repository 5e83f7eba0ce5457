/*
 * Single method that receives an evaluation's token id as a string.
 */
package com.mivezo.impl;

public interface EvalReturnTokenIdCallback {
    void onGetEvalTokenId(String tokenId);
}
