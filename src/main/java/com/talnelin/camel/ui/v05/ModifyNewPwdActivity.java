/*
 * Screen where the user enters and confirms a new password, then submits it with the mobile number
 * and SMS code it was started with. initPages reads the "from", "mobile" and "msg_code" extras and
 * sets the title from "from". It also wires two text watchers that keep canClick and the submit
 * button's look in step with both fields. A tap on tv_modify runs summit only while canClick is
 * true; summit checks length, format and equality, then posts JSON and, for some response codes,
 * moves to LoginActivity. The back key and the back view both go through back(), whose
 * confirmation dialog depends on "from".
 */
package com.talnelin.camel.ui.v05;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.LoginActivity;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.ClassPathResource;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.Utils;

import org.apache.http.entity.StringEntity;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 填写新密码
 */
@ContentView(R.layout.activity_modify_pwd)
public class ModifyNewPwdActivity extends BaseActivity {

	/**
	 * Route passed in the "from" extra; initPages and back() act only on "forget", "register" and
	 * "login", so any other value leaves the layout's title and makes back() do nothing.
	 */
	private String from;
	private String mobile;
	private String msg_code;
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.et_pwd)
	private EditText et_pwd;
	@ViewInject(R.id.et_repwd)
	private EditText et_repwd;
	@ViewInject(R.id.iv_clear_pwd)
	private ImageView iv_clear_pwd;
	@ViewInject(R.id.iv_clear_repwd)
	private ImageView iv_clear_repwd;
	@ViewInject(R.id.cb_show_pwd)
	private CheckBox cb_show_pwd;
	@ViewInject(R.id.tv_modify)
	private TextView tv_modify;
	/**
	 * True only while both password fields hold text; set by the two watchers and checked by
	 * onClick before summit may run.
	 */
	boolean canClick = false;

	@Override
	protected void initPages() {
		from = getIntent().getStringExtra("from");
		// from is dereferenced directly, so the starting Intent must carry a "from" extra.
		if (from.equals("forget") || from.equals("register")) {
			title.setText("填写新密码");
		} else if (from.equals("login")) {
			title.setText("修改初始密码");
		}
		// Both values go unchanged into the request body built by summit, as telephone and
		// sms_code.
		mobile = getIntent().getStringExtra("mobile");
		msg_code = getIntent().getStringExtra("msg_code");
		et_pwd.addTextChangedListener(new TextWatcher() {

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
				// Tests this field's raw length but the other field trimmed. So a single space
				// here with "abc" in et_repwd enables the button, while "a" here with only spaces
				// in et_repwd leaves it disabled.
				if (s.length() > 0
						&& et_repwd.getText().toString().trim().length() > 0) {
					tv_modify.setTextColor(getResources().getColor(
							R.color.text));
					tv_modify.setBackgroundResource(R.drawable.bg_orange_radius);
					canClick = true;
				} else {
					tv_modify.setTextColor(getResources().getColor(
							R.color.text_light));
					tv_modify
							.setBackgroundResource(R.drawable.bg_orange_disable_radius);
					canClick = false;
				}
				// The clear icon tracks only this field; tapping it empties et_pwd through
				// onClick, which fires this watcher again and disables the button.
				if (s.length() > 0) {
					iv_clear_pwd.setVisibility(View.VISIBLE);
				} else {
					iv_clear_pwd.setVisibility(View.GONE);
				}
			}
		});
		et_repwd.addTextChangedListener(new TextWatcher() {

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
				// Same logic as the et_pwd watcher with the roles swapped, so whichever field
				// changed last decides canClick.
				if (s.length() > 0
						&& et_pwd.getText().toString().trim().length() > 0) {
					tv_modify.setTextColor(getResources().getColor(
							R.color.text));
					tv_modify.setBackgroundResource(R.drawable.bg_orange_radius);
					canClick = true;
				} else {
					tv_modify.setTextColor(getResources().getColor(
							R.color.text_light));
					tv_modify
							.setBackgroundResource(R.drawable.bg_orange_disable_radius);
					canClick = false;
				}
				if (s.length() > 0) {
					iv_clear_repwd.setVisibility(View.VISIBLE);
				} else {
					iv_clear_repwd.setVisibility(View.GONE);
				}
			}
		});

		cb_show_pwd
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Both fields switch together between plain and masked text, and in either
						// case the cursor moves to the end of et_repwd and focus goes to that
						// field.
						if (isChecked) {
							// 显示
							et_pwd.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
							et_repwd.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
							et_repwd.setSelection(et_repwd.getText().length()); // 重新设置光标位置
							et_repwd.requestFocus();
						} else {
							// 隐藏
							et_pwd.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
							et_repwd.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
							et_repwd.setSelection(et_repwd.getText().length()); // 重新设置光标位置
							et_repwd.requestFocus();
						}
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the Activity is not finished directly; back() decides through a
		// dialog whether to leave.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		// 重写返回键的逻辑
		if (from.equals("login")) {
			// For the login route the first listener is empty and only the second leaves. It
			// starts LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an
			// existing LoginActivity in the task, then finishes this screen.
			DialogUtil
					.inform(ModifyNewPwdActivity.this,
							"温馨提示",
							"为了您的账户安全，请修改初始密码",
							"继续修改",
							"返回登录",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											ModifyNewPwdActivity.this,
											LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								}
							});
		} else if (from.equals("forget") || from.equals("register")) {
			// For forget and register the listener order is reversed: the first returns to
			// LoginActivity the same way and the second is empty.
			DialogUtil.inform(ModifyNewPwdActivity.this, "温馨提示", "确定取消填写新密码",
					"确定", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									ModifyNewPwdActivity.this,
									LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		}
	}

	@Event(value = { R.id.iv_clear_pwd, R.id.back, R.id.iv_clear_repwd,
			R.id.tv_modify })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			back();
			break;
		case R.id.iv_clear_pwd:
			et_pwd.setText("");
			break;
		case R.id.iv_clear_repwd:
			et_repwd.setText("");
			break;
		case R.id.tv_modify:
			// Taps are ignored unless the watchers have enabled the button state.
			if (canClick) {
				summit();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Progress dialog shown just before the POST and dismissed in both the success and failure
	 * callbacks.
	 */
	ProgressDialog dlg;

	/**
	 * 重置密码申请
	 */
	private void summit() {
		String pwd = et_pwd.getText().toString().trim();
		String repwd = et_repwd.getText().toString().trim();
		// Both entries must be 6 to 16 characters after trimming and pass
		// ClassPathResource.isPassword, and either failure shows the same toast. The equality
		// check runs only once both pass, so "abc12" (5 characters) is rejected before any
		// comparison.
		if (pwd.length() >= 6 && pwd.length() <= 16
				&& ClassPathResource.isPassword(pwd)) {
			if (repwd.length() >= 6 && repwd.length() <= 16
				&& ClassPathResource.isPassword(repwd)) {
			if (!pwd.equals(repwd)) {
				toastCenter("两次填写的密码不一致");
			} else {

				try {
					AsyncHttpClient client = new AsyncHttpClient();
					client.setTimeout(HttpConstant.TIME_OUT); // 设置链接超时
					HttpConstant hc = new HttpConstant();
					// Endpoint is the HttpConstant server address plus v2/auth/password, posted as
					// a UTF-8 JSON body.
					String url = hc.getAppSvrAddr() + "v2/auth/password";
					JSONObject jo = new JSONObject();
					jo.put("telephone", mobile);
					// The password key carries the result of Utils.getMD5 on the trimmed entry,
					// not the entry itself.
					jo.put("password", Utils.getMD5(pwd));
					jo.put("sms_code", msg_code);
					StringEntity se = new StringEntity(jo.toString(), "UTF-8");
					se.setContentType("application/json");
					dlg = ProgressDialog.show(mContext, "", "请稍等...");
					client.post(mContext, url, se, "application/json",
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(org.json.JSONObject jsonObject) {
									try {
										dlg.dismiss();
										SimpleResponse lb = JSON.parseObject(jsonObject.toString(),
												SimpleResponse.class);
										// On code "1000" the mobile is saved to mgr under
										// TELEPHONE and LoginActivity is started without extra
										// flags. On "1303" a dialog's button clears back to
										// LoginActivity, and any other code shows the server's
										// errmsg.
										if (lb.code.equals("1000")) {
											toastCenter("已修改成功");
											mgr.putString(UniqueKey.TELEPHONE,
													mobile);
											Intent i = new Intent(
													ModifyNewPwdActivity.this,
													LoginActivity.class);
											startActivity(i);
											finish();
										} else if (lb.code.equals("1303")) {
											DialogUtil
													.inform(ModifyNewPwdActivity.this,
															"页面已过期，请重新获取",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	Intent intent = new Intent(
																			ModifyNewPwdActivity.this,
																			LoginActivity.class);
																	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																	startActivity(intent);
																	finish();
																}
															});
										} else {
											DialogUtil.inform(mContext,
													lb.errmsg);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Parsing errors are caught above, so super.onSuccess still
									// runs after them.
									super.onSuccess(jsonObject);
								}

								@Override
								public void onFailure(Throwable throwable,
										String s) {
									try {
										// Dismissed inside its own try so the failure toast still
										// appears if dismissing throws.
										dlg.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
									toast("网络连接失败，请检查网络");
									super.onFailure(throwable, s);
								};
							});
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			toastCenter("密码必须由6-16位数字或大小写英文字母组成");
		} }else {
			toastCenter("密码必须由6-16位数字或大小写英文字母组成");
		}

	}
}
