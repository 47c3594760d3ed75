package com.bravalio.platform.android;

import org.json.JSONException;
import org.json.JSONObject;

public class XinydResponse {
    private final int errorCode;
    private final String msg;
    private final String extras;

    public XinydResponse(int errorCode, String msg, String extras) {
        this.errorCode = errorCode;
        this.msg = msg;
        this.extras = extras;
    }

    public static XinydResponse parse(String reply) throws JSONException {
        JSONObject o = new JSONObject(reply);
        return new XinydResponse(o.optInt("error_code", -1), o.optString("error_msg"), reply);
    }

    public int getShortErrorCode() {
        return errorCode;
    }

    public String getErrorCodeHex() {
        return Integer.toHexString(errorCode);
    }

    public String getMsg() {
        return msg;
    }

    public String getExtras() {
        return extras;
    }
}
