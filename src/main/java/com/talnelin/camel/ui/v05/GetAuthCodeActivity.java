/*
 * Confirms a phone number with an SMS code before the user sets a new password. initPages shows
 * the number, registers an SMS receiver and requests a code; a successful request starts a
 * countdown that disables the get-code button. Incoming SMS bodies are scanned for a six-digit
 * code, which is posted to handler and typed into the code field. Submitting a six-character code
 * verifies it and opens ModifyNewPwdActivity. Once enabled, the title's right button can store the
 * passed-in token, set the push alias through mHandler and open MainActivity05. onDestroy
 * unregisters the receiver and cancels the countdown.
 */
package com.talnelin.camel.ui.v05;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.constant.Constant;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.Utils;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_get_auth_code)
public class GetAuthCodeActivity extends BaseActivity {

	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.btn_title_right)
	private TextView btn_title_right;

	@ViewInject(R.id.et_code)
	private EditText et_code;
	@ViewInject(R.id.tv_getcode)
	private TextView tv_getcode;
	@ViewInject(R.id.tv_mobile)
	private TextView tv_mobile;
	@ViewInject(R.id.tv_next)
	private TextView tv_next;
	@ViewInject(R.id.iv_clear)
	private ImageView iv_clear;
	/**
	 * Phone number taken from the launching intent's mobile extra, sent with both the code request
	 * and the verification.
	 */
	String mobile;
	/**
	 * Becomes true only after the user taps tv_getcode; until then a tap on the title's right
	 * button does nothing.
	 */
	private boolean canClick = false;
	/**
	 * Original text of the get-code button, captured in initPages and restored when the countdown
	 * ends.
	 */
	private String sendBtnText;

	public static final String TAG = GetAuthCodeActivity.class.getSimpleName();

	/** 以下是自动获取验证码需要用到的部分 **/
	private String patternCoder = "(?<!\\d)\\d{6}(?!\\d)";
	private IntentFilter filter;
	private BroadcastReceiver smsReceiver;
	/**
	 * Message what 1 carries the found code in the messagecode bundle entry. Setting the text also
	 * fires the text watcher, so the next button takes its active style.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle b = msg.getData();
				String back_code = b.getString("messagecode");
				et_code.setText(back_code);
				break;
			}
		};
	};

	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;

	/**
	 * MSG_SET_ALIAS passes msg.obj to JPush as the alias, with null tags and mAliasCallback;
	 * MSG_SET_TAGS is accepted but does nothing.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case MSG_SET_ALIAS:
					JPushInterface.setAliasAndTags(getApplicationContext(),
							(String) msg.obj, null, mAliasCallback);
					break;

				case MSG_SET_TAGS:
					break;

				default:
					Log.i(TAG, "Unhandled msg - " + msg.what);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			// Code 0 is success. Code 6002 re-posts MSG_SET_ALIAS with the same alias after 60 000
			// ms, but only while the device is connected, so a timeout while offline is not
			// retried.
			switch (code) {
			case 0:
				String logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				// 延迟 60 秒来调用 Handler 设置别名
				if (Utils.isConnected(getApplicationContext())) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
				} else {
					Log.i(TAG, "No network");
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				break;
			}
		}

	};

	@SuppressWarnings("deprecation")
	@Override
	protected void initPages() {
		title.setText("修改初始密码");
		// Read before any countdown rewrites the button, so onFinish can restore it.
		sendBtnText =tv_getcode.getText().toString();
		btn_title_right.setVisibility(View.VISIBLE);
		btn_title_right.setBackgroundResource(R.drawable.bg_btn_titleright_dark);
		btn_title_right.setText("暂不修改");
		btn_title_right.setTextColor(getResources().getColor(
				R.color.title_right_dark));
		btn_title_right.setPadding(20, 12, 20, 12);
		btn_title_right.setTextSize(13);
		mobile = getIntent().getStringExtra("mobile");
		String str = "<font color = '#535353'> 我们已发送短信验证码到</font><font color='#4d8bff'>"
				+ mobile
				+ "</font>，"
				+ "<br/><font color = '#535353'> 请将短信验证码填在下方。"
				+ "</font>";
		// The HTML message is shown only when a mobile extra was supplied; otherwise tv_mobile
		// keeps its layout text.
		if (!TextUtils.isEmpty(mobile)) {
			tv_mobile.setText(Html.fromHtml(str));
		}
		// 获取验证码
		registerSmsReceiver();
		// The receiver is registered before the request, so an SMS that arrives quickly is still
		// caught.
		requestCode(mobile);
		et_code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Any text shows the clear icon and the active next-button style, and empty text
				// hides the icon and restores the disabled style. The next button stays clickable
				// either way, and onClick checks the length.
				if (s.length() > 0) {
					iv_clear.setVisibility(View.VISIBLE);
					tv_next.setTextColor(getResources().getColor(R.color.text));
					tv_next.setBackgroundResource(R.drawable.bg_orange_radius);

				} else {
					iv_clear.setVisibility(View.GONE);
					tv_next.setTextColor(getResources().getColor(
							R.color.text_light));
					tv_next.setBackgroundResource(R.drawable.bg_orange_disable_radius);
				}
			}
		});

	}

	/*
	 * 注册短信接收器
	 */
	private void registerSmsReceiver() {
		// 创建短信总接收器
		filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// 设置优先级：该优先级最大值为2147483647，最小值为-2147483648
		filter.setPriority(Integer.MAX_VALUE);
		smsReceiver = new BroadcastReceiver() {
			// 接收器接收到短信后，解析短信
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each PDU is decoded and matched separately, so a code is found only if it sits
				// whole inside one message part. Parts with an empty sender are skipped.
				Object[] objs = (Object[]) intent.getExtras().get("pdus");
				for (Object obj : objs) {
					byte[] pdu = (byte[]) obj;
					SmsMessage sms = SmsMessage.createFromPdu(pdu);
					// 短信内容
					String message = sms.getMessageBody();
					// 短信来源
					String from = sms.getOriginatingAddress();

					Log.d("短信来源", "from ：" + from);
					if (!TextUtils.isEmpty(from)) {
						// 得到匹配的短信验证码
						String back_code = patternCode(message);
						if (!TextUtils.isEmpty(back_code)) {
							Message msg = new Message();
							msg.what = 1;
							Bundle bundle = new Bundle();
							bundle.putString("messagecode", back_code);
							msg.setData(bundle);
							// The code is handed to handler instead of being set here, so every
							// automatic write to et_code happens in handleMessage.
							handler.sendMessage(msg);
						}

					}
				}
			}
		};

		registerReceiver(smsReceiver, filter);
	}

	/*
	 * 传入短信内容，按指定patter格式，获得验证码
	 */
	private String patternCode(String patternContent) {
		// Empty or null bodies and bodies without a match both return null, which the receiver
		// treats as no code.
		if (TextUtils.isEmpty(patternContent)) {
			return null;
		}
		Pattern p = Pattern.compile(patternCoder);
		Matcher matcher = p.matcher(patternContent);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerSmsReceiver, which initPages calls.
		unregisterReceiver(smsReceiver);
		// A countdown still running would keep updating this destroyed screen.
		if (counter != null) {
			counter.cancel();
		}
	}

	@Event({ R.id.iv_clear, R.id.tv_getcode, R.id.tv_next, R.id.back,
			R.id.btn_title_right })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_clear:
			et_code.setText("");
			break;
		case R.id.tv_getcode:
			// Requests a new code, enables the title button and restyles it in the light theme
			// with bold text.
			requestCode(mobile);
			canClick = true;
			btn_title_right.setVisibility(View.VISIBLE);
			btn_title_right.setBackgroundResource(R.drawable.bg_btn_titleright_light);
			btn_title_right.setText("暂不修改");
			btn_title_right.setTextColor(getResources().getColor(
					R.color.title_right_light));
			btn_title_right.setPadding(20, 12, 20, 12);
			btn_title_right.setTextSize(13);
			TextPaint tp = btn_title_right.getPaint();
			tp.setFakeBoldText(true);
			break;
		case R.id.tv_next:
			// A blank or whitespace-only field does nothing. Otherwise the untrimmed text must be
			// exactly six characters to be verified; any other length shows an error toast.
			if (et_code.getText().toString().trim().length() > 0) {
				if (et_code.getText().toString().length() == 6) {
					verifyCode(et_code.getText().toString());
				} else {
					toastCenter("验证码错误，请重新输入");
				}
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.btn_title_right:
			// While canClick is false the tap is ignored. In the dialog one listener does nothing;
			// the other stores the token extra, queues the alias and replaces this screen with
			// MainActivity05.
			if (canClick) {
				DialogUtil.inform(GetAuthCodeActivity.this, "温馨提示",
						"为了您的账户安全，请修改初始密码", "继续修改", "暂不修改",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setAlias(GetAuthCodeActivity.this.getIntent()
										.getStringExtra("alias"));
								mgr.putString(UniqueKey.TOKEN,
										GetAuthCodeActivity.this.getIntent()
												.getStringExtra("token"));
								startActivity(new Intent(
										GetAuthCodeActivity.this,
										MainActivity05.class));
								GetAuthCodeActivity.this.finish();

							}
						});
			}

			break;
		}
	}

	/**
	 * 验证验证码
	 */
	private void verifyCode(final String code) {
		// Errors while adding parameters are only printed, and the call is still made with
		// whatever was added.
		final RequestParams params = new RequestParams();
		try {
			params.put("telephone", mobile);
			params.put("sms_code", code);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		ApiCaller.call(this, "v2/messages/sms/id", params, false, true, false,
				new ApiCaller.AHandler(this, true, null, null) {

					protected void onOk(String data) {
						try {
							final SimpleResponse response = JSON.parseObject(
									data, SimpleResponse.class);
							// On code 1000 the verified code goes on to the next screen along with
							// the number, and this screen stays open beneath it.
							if (response.code.equals("1000")) {
								final Intent i = new Intent(
										GetAuthCodeActivity.this,
										ModifyNewPwdActivity.class);
								i.putExtra("mobile", mobile);
								i.putExtra("msg_code", code);
								i.putExtra("from", "login");
								startActivity(i);
							} else {
								toastCenter(response.errmsg);
							}

						} catch (final Exception e) {
							e.printStackTrace();
						}

					}

					public void onFailure(Throwable throwable, String content) {
						super.onFailure(throwable, content);

					}
				});
	}

	private CountDownTimer counter;

	/**
	 * 启动一个定时器，更新界面中获取验证码按钮的文字提示
	 */
	private void startCounter(int sec) {
		// The timer runs one extra second and each tick subtracts it: with sec 60, the first tick,
		// near 61 000 ms left, shows 60s. Later ticks count down towards 0s before onFinish
		// restores the button.
		counter = new CountDownTimer((sec + 1) * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {// 剩余时间
				int sec = (int) ((millisUntilFinished - 1000) / 1000);
				tv_getcode.setText(sec + "s");
				tv_getcode.setTextColor(getResources().getColor(
						R.color.text_light));
				tv_getcode.setBackgroundColor(getResources().getColor(
						R.color.orange_light));
				// The button stays disabled on every tick, so a new code cannot be requested until
				// onFinish enables it again.
				tv_getcode.setEnabled(false);
			}

			@Override
			public void onFinish() {
				tv_getcode.setText(sendBtnText);
				tv_getcode.setTextColor(getResources().getColor(R.color.text));
				tv_getcode
						.setBackgroundColor(getResources().getColor(R.color.orange));
				tv_getcode.setEnabled(true);
			}
		};
		counter.start();
	}

	/**
	 * Asks for a code of type modify. Only a 1000 reply starts the countdown, so after a failed
	 * request the button stays usable.
	 */
	private void requestCode(String mobile) {

		final RequestParams params = new RequestParams();
		try {
			params.put("telephone", mobile);
			params.put("type", "modify");
		} catch (final Exception e) {
			e.printStackTrace();
		}
		ApiCaller.call(this, "v2/messages/sms", params, false, true, false,
				new ApiCaller.AHandler(this, true, null, null) {

					protected void onOk(String data) {
						try {
							final SimpleResponse response = JSON.parseObject(
									data, SimpleResponse.class);
							if (response.code.equals("1000")) {

								startCounter(Constant.COUNTER);
								toast("验证码已发送，请注意查看短信");
							} else {
								toastCenter(response.errmsg);
							}

						} catch (final Exception e) {
							e.printStackTrace();
						}

					}

					public void onFailure(Throwable throwable, String content) {
						super.onFailure(throwable, content);

					}
				});
	}

	/**
	 * 设置Jpush别名
	 */
	private void setAlias(String alias) {
		// An empty or badly formatted alias only shows a toast and stops; a valid one is posted to
		// mHandler, which passes it to JPush.
		if (TextUtils.isEmpty(alias)) {
			toast("alias不能为空");
			return;
		}
		if (!Utils.isValidTagAndAlias(alias)) {
			toast("格式不对");
			return;
		}
		// 调用 Handler 来异步设置别名
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
	}
}
