/*
 * Mutable holder for the evaluation result passed to the caller: a numeric code, a message,
 * request, application and record ids, and the raw JSON text. Every field starts as 0 or null and
 * is filled through plain setters that check nothing.
 */
package com.xsconstraint;

/**
 * 评测结束时回调给使用者的结果
 */
public class ResultBody {
    private int code;
    private String message;
    private String requestId;
    private String applicationId;
    private String recordId;
    /**
     * Raw result payload as JSON text; this class stores it without parsing.
     */
    private String json;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
