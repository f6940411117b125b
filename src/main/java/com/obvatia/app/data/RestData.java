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

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
