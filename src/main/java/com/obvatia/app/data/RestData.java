package com.obvatia.app.data;

/**
 * The envelope of every server reply: {"ok":..., "msg":..., "data":..., "sessionId":...}.
 * For count polls msg holds the number of newer items as a string.
 */
public class RestData<T> {
    private boolean ok;
    private String msg;
    private T data;
    private String sessionId;

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public String getSessionId() {
        return sessionId;
    }
}
