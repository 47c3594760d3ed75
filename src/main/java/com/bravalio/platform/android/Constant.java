/*
 * Process-wide static settings and session state: Xinyd.init fills the game, platform and
 * payment-method fields, the login code writes CURRENT_USER and mXydLoginListener, and every other
 * class reads them from here.
 */
package com.bravalio.platform.android;

import android.app.Activity;

import com.alipay.euler.andfix.patch.PatchManager;
import com.bravalio.platform.android.model.PaymentMethod;
import com.bravalio.platform.android.model.XinydUser;

import java.util.ArrayList;

public class Constant {
    public static Activity activity;
    public static String packageName;
    public static String platformURL;
    public static int gameID;
    public static int channelID;
    public static String channel;
    public static String WxAppId;
    public static String CURRENT_SERVER;
    public static String purchaseExtra;
    public static String fbAppID;
    public static XinydUser CURRENT_USER;
    public static Xinyd.XydLoginListener mXydLoginListener;
    public static PatchManager andfixPatchManager;
    /**
     * Emptied and refilled by each Xinyd.init on a background thread;
     * getPaymentMethodWithPaymentID in XinydUtils searches it in list order.
     */
    public static ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
}
