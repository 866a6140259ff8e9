/*
 * Read-only response envelope of status, message and typed data. It has no setters, so the fields
 * stay 0 or null unless filled reflectively.
 */
package com.fentalio.simaid.api;

/**
 * @Description: 接口返回结果 {"status","message","data"}
 */
public class ApiResult<T> {

    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
