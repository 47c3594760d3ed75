/*
 * Holds one parsed platform reply (error code, message, the raw reply text and an optional user),
 * built by parse from the server's text or directly by callers that report a local failure.
 */
package com.bravalio.platform.android;

import com.bravalio.platform.android.model.XinydUser;

import org.json.JSONException;
import org.json.JSONObject;

public class XinydResponse {
    private final int errorCode;
    private final String msg;
    private final String extras;
    private XinydUser user;

    public XinydResponse(int errorCode, String msg, String extras) {
        this.errorCode = errorCode;
        this.msg = msg;
        this.extras = extras;
    }

    public static XinydResponse parse(String reply) throws JSONException {
        JSONObject o = new JSONObject(reply);
        // A missing error_code becomes -1, and extras keeps the whole raw reply rather than a
        // sub-field.
        XinydResponse response = new XinydResponse(o.optInt("error_code", -1), o.optString("error_msg"), reply);
        JSONObject user = o.optJSONObject("user");
        // A user object without user_id makes parse throw JSONException.
        response.user = user == null ? null : new XinydUser(user.getString("user_id"));
        return response;
    }

    public XinydUser getUser() {
        return user;
    }

    public int getShortErrorCode() {
        return errorCode;
    }

    /**
     * Lowercase hex in two's complement, so -1 gives ffffffff and 10 gives a.
     */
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
