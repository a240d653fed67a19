/*
 * Sends form-encoded HTTP requests, each through a new AsyncHttpClient. The URL is HttpConstant's
 * app server address followed by the api path, and the response goes to an AHandler. When a wait
 * dialog is requested, call creates it, ties its cancel action to cancelling the client's
 * requests, and hands it to the handler. The handler then dismisses it in onSuccess or onFailure.
 * Subclasses override onOk to receive the response body, which can first be rewritten by
 * overriding change.
 */
package com.talnelin.camel.logic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * AsyncHttpClient 回调封装
 */
public class ApiCaller {

	/**
	 * Every call overwrites this before sending. It holds the most recently requested api, not the
	 * one whose response is arriving.
	 */
	public static String lastApi;
	private static final String DEFAULT_REQUEST_CODE = "";
	/**
	 * x-www-form-urlencoded 调用API
	 * @param ctx 上下文
	 * @param api api
	 * @param params 参数
	 * @param requestMode   true:POST或FALSE:GET
	 * @param showWaitDlg 是否显示等待对话框
	 * @param cancelable 等待对话框是否可以取消，true：可以，false：不可以
	 * @param h 回调
	 */
	
	public static void call(Context ctx, String api, RequestParams params, boolean requestMode, boolean showWaitDlg,boolean cancelable,
			AHandler h) {
			call(ctx,api,params,requestMode,showWaitDlg,cancelable,DEFAULT_REQUEST_CODE,h);
	}
	
	public static void call(Context ctx, String api, RequestParams params, boolean requestMode, boolean showWaitDlg,boolean cancelable,String requestCode,
			AHandler h) {

		lastApi = api;
		final AsyncHttpClient client = new AsyncHttpClient();
		HttpConstant hc = new HttpConstant();
		String url = hc.getAppSvrAddr() + api;
		
		client.setTimeout(HttpConstant.TIME_OUT);

		//是否显示等待对话框
		if (showWaitDlg) {
			// If creating the dialog throws, the exception is printed and the request is still
			// sent, with no dialog attached to the handler.
			try {
				ProgressDialog d = ProgressDialog
						.show(ctx, "", "稍等...");
				d.setCancelable(cancelable);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog cancels every request tied to ctx, and requests
						// already running are interrupted.
						client.cancelRequests(ctx, true);
					}
				});

				h.setDlg(d);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// true sends a POST with the params form-encoded in the body. false sends a GET with the
		// params in the query string.
		if (requestMode) {
			client.post(url, params, h);
		}else {
			client.get(url, params, h);
		}
	}
	
	/**
	 * AsyncHttpClient 回调封装
	 */
	public static class AHandler extends AsyncHttpResponseHandler {

		protected boolean showConfirmDlg;
		protected Context ctx;
		protected DialogInterface.OnClickListener ok;
		protected DialogInterface.OnClickListener err;
		private ProgressDialog dlg;
		private long postStartMs = 0;  

		public AHandler(Context ctx,boolean showConfirmDlg,DialogInterface.OnClickListener ok,DialogInterface.OnClickListener err) {
			this.ctx = ctx;
			this.showConfirmDlg = showConfirmDlg;
			this.ok = ok;
			this.err = err;
			postStartMs = System.currentTimeMillis();
		}
		
		public void setDlg(ProgressDialog d) {
			dlg = d;
		}

		public String change(String s){
			return s;
		}
		
		/**
		 * Dismisses the wait dialog if it is still showing, then passes the body through change to
		 * onOk. Exceptions from change or onOk are printed, not propagated.
		 */
		public void onSuccess(String content) {
			if(dlg!=null&&dlg.isShowing()){
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				onOk(change(content));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onOk(String data) {
			
		}
		
		/**
		 * Runs the base failure handling and dismisses the dialog. onOk is not called on failure.
		 */
		public void onFailure(Throwable error, String content) {  
			super.onFailure(error, content);
			if(dlg!=null&&dlg.isShowing()){
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
}
