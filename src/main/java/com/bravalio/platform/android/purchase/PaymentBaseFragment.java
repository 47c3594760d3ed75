/*
 * Base fragment for a purchase screen: it lays out the tips text followed by one button per Goods.
 * A tap runs the subclass's createOrder on a new thread, then passes its result to handleOrder on
 * the UI thread. Subclasses supply both steps, and an IOException from createOrder becomes a
 * network-error toast instead.
 */
package com.bravalio.platform.android.purchase;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.ArrayList;

public abstract class PaymentBaseFragment extends Fragment {

	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	private String tips = "";

	/**
	 * Android recreates fragments through a public no-arg constructor; this one leaves an empty
	 * list and empty tips, so a recreated fragment shows no buttons.
	 */
	public PaymentBaseFragment(){}

	public PaymentBaseFragment(ArrayList<Goods> goodsList, String tips){
		// The list is kept by reference, so later changes to it appear the next time the view is
		// built.
		this.goodsList = goodsList;
		this.tips = tips;
	}

	/**
	 * Runs off the UI thread and may block on the network; its string goes unchanged to
	 * handleOrder.
	 */
	public abstract String createOrder(Goods goods) throws IOException;

	public abstract void handleOrder(String res, Goods goods);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView tipsView = new TextView(getActivity());
		tipsView.setText(tips);
		layout.addView(tipsView);
		for (final Goods goods : goodsList) {
			Button button = new Button(getActivity());
			// The label joins product id and price, for example gem 6.0 for a price of 6.
			button.setText(goods.getProduct_id() + " " + goods.getPay_amount());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread() {
						@Override
						public void run() {
							try {
								// Each tap starts its own thread, so repeated taps can place
								// several orders at once.
								final String res = createOrder(goods);
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										handleOrder(res, goods);
									}
								});
							} catch (IOException e) {
								// Only IOException gets feedback; the toast helper itself posts to
								// the UI thread.
								XinydToastUtil.showMessage(getActivity(), XinydUtils.getWords("networkError"));
							}
						}
					}.start();
				}
			});
			layout.addView(button);
		}
		return layout;
	}
}
