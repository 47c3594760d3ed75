/*
 * Pays for goods through WeChat. createOrder posts the chosen goods, with the current user, game,
 * server and channel data, to the platform's create_order endpoint and returns the raw reply.
 * handleOrder parses that reply and hands a signed pay request to the WeChat SDK. The IWXAPI and
 * the PayReq are built only by the two-argument constructor (through initData), and handleOrder
 * relies on both, so the no-argument constructor leaves them unset.
 */
package com.bravalio.platform.android.purchase;

import android.text.TextUtils;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPurchaseFragment extends PaymentBaseFragment {
	
	// IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
    
	private PayReq req;
	
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	private String tips = "";
	
	public WXPurchaseFragment(){}
	
	public WXPurchaseFragment(ArrayList<Goods> goodsList, String tips){
		super(goodsList, tips);
		this.goodsList = goodsList;
		this.tips = tips;
		this.initData();
		
	}
	
	/**
	 * Registers the app with WeChat under WxAppId and fixes req.appId once, so every later request
	 * reuses the same PayReq and keeps this app id.
	 */
	private void initData(){
		api = WXAPIFactory.createWXAPI(Constant.activity, Constant.WxAppId);
		api.registerApp(Constant.WxAppId);
		
		req = new PayReq();
		req.appId = Constant.WxAppId;
		
	}

	@Override
	
	public String createOrder(Goods good) throws IOException {
		
		// Every value is sent as a string. The three nested JSON objects below are serialized to
		// strings under game_data, extra_data and pay_method_data.
		HashMap<String, String> post = new HashMap<String, String>();
        post.put("pay_amount", String.valueOf(good.getPay_amount()));
		post.put("uid", Constant.CURRENT_USER.getUserId());
		post.put("game_id", String.valueOf(Constant.gameID));
		post.put("server_id", Constant.CURRENT_SERVER);
		post.put("payment_id",String.valueOf(good.getPayment_id()));
		post.put("currency_name",XinydUtils.getPaymentMethodWithPaymentID(good.getPayment_id()).getCurrency_name());
		post.put("product_id", String.valueOf(good.getProduct_id()));
		JSONObject game_data = new JSONObject();
		try {
			
			game_data.put("sdk_id", String.valueOf(Constant.channelID));
			// The extra key is added only when purchaseExtra is non-empty; otherwise game_data
			// carries just sdk_id.
			if(!TextUtils.isEmpty(Constant.purchaseExtra)){
				game_data.put("extra", Constant.purchaseExtra);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post.put("game_data", game_data.toString());
		
		JSONObject extra_data = new JSONObject();
		try {
			extra_data.put("channel", Constant.channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post.put("extra_data", extra_data.toString());
		
		JSONObject pay_method_data = new JSONObject();
		try {
			// The goods' extra field travels to the server as the third-party product id.
			pay_method_data.put("third_product_id", good.getExtra());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post.put("pay_method_data", pay_method_data.toString());

		return XinydUtils.makeRequest(Constant.platformURL, post, XinydMid.mid("create_order"));
	}
	
	@Override
	public void handleOrder(final String res, final Goods goods) {
		try {
			JSONObject reply = new JSONObject(res);
			// A reply without error_code defaults to -1 and counts as a failure. The server's
			// error_msg is toasted and no payment is started.
			if (reply.optInt("error_code", -1) != 0) {
				XinydToastUtil.showMessage(getActivity(), reply.optString("error_msg"));
				return;
			}
			// getString throws JSONException if any signed field is missing; the catch below only
			// prints it, so sendReq is skipped. The req fields are overwritten on each order.
			JSONObject order = reply.getJSONObject("order");
			req.partnerId = order.getString("partnerid");
			req.prepayId = order.getString("prepayid");
			req.packageValue = order.getString("package");
			req.nonceStr = order.getString("noncestr");
			req.timeStamp = order.getString("timestamp");
			req.sign = order.getString("sign");
			api.sendReq(req);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
