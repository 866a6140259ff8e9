/*
 * Same read-only envelope as ApiResult but keyed code, msg and data. The fields stay 0 or null
 * unless filled reflectively.
 */
package com.fentalio.simaid.api;

/**
 * @Description: 接口返回结果 {"code","msg","data"}
 */
public class DataResult<T> {

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
