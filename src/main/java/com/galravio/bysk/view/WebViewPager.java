/*
 * Wraps a DWebView with the given JsApi exposed to page scripts under a null namespace. init()
 * gives it default ViewPager layout params, and initData() loads IContants.FILE_TIME. Script calls
 * can reach the JsApi once it is registered in the constructor.
 */
package com.galravio.bysk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.dsbridge.JsApi;
import com.galravio.bysk.interfas.BasePager;

import wendu.dsbridge.DWebView;

public class WebViewPager extends BasePager {

	private DWebView mWebView;

	public WebViewPager(Context context, JsApi jsApi) {


		mWebView = new DWebView(context);
		mWebView.addJavascriptObject(jsApi, null);
	}

	@Override
	public void init() {
		ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
		mWebView.setLayoutParams(layoutParams);
	}

	@Override
	public void initData() {
		mWebView.loadUrl(IContants.FILE_TIME);
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public View getView() {
		return mWebView;
	}

}
