/*
 * Stand-in for com.alipay.sdk.app.PayTask of the Alipay SDK, which can't be had here.
 * Billing stand-in: nothing is ever paid. pay answers resultStatus 6001 (user cancelled) with an
 * empty result, in the "key={value};..." form the app's PayResult reads.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={6001};memo={支付服务在此不可用};result={}";
	}
}
