/*
 * Login screen: it prefills the phone field, validates the input, then chains two async HTTP
 * calls. First a GET to v2/params saves client settings into mgr. Only when that reply's code is
 * "1000" does a JSON POST to v2/auth/app follow. One ProgressDialog, dlg, is shown before the
 * first request and dismissed on whichever branch ends the chain. A successful login stores
 * profile values and writes a local login log row. It then either registers the push alias and
 * opens MainActivity05, or passes mobile, alias and token on to GetAuthCodeActivity; mHandler and
 * mAliasCallback form a delayed retry loop for alias registration.
 */
package com.talnelin.camel.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.LogBean;
import com.talnelin.camel.bean.LoginBean;
import com.talnelin.camel.bean.PramInitResponse;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.ui.v05.ForgetGetAuthCodeActivity;
import com.talnelin.camel.ui.v05.GetAuthCodeActivity;
import com.talnelin.camel.ui.v05.MainActivity05;
import com.talnelin.camel.util.ClassPathResource;
import com.talnelin.camel.util.Utils;

import java.util.Date;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.litepal.tablemanager.Connector;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 登录页面
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    @ViewInject(R.id.ll_all_back)
    private LinearLayout ll_all_back;
    @ViewInject(R.id.iv_pwd_ctr)
    private ImageView iv_pwd_ctr;
    @ViewInject(R.id.et_phone)
    private EditText et_phone;
    @ViewInject(R.id.iv_clear)
    private ImageView iv_clear;
    @ViewInject(R.id.tv_register)
    private TextView tv_register;
    @ViewInject(R.id.tv_forget)
    private TextView tv_forget;
    @ViewInject(R.id.et_pwd)
    private EditText et_pwd;
    @ViewInject(R.id.iv_clear_pwd)
    private ImageView iv_clear_pwd;
    @ViewInject(R.id.line_phone)
    private View line_phone;
    @ViewInject(R.id.line_pwd)
    private View line_pwd;
    /**
     * Created in initParams and dismissed by the callbacks of either request; loginToMainActivity
     * relies on it already being set and showing.
     */
    private ProgressDialog dlg;
    /**
     * Shared by the forget and register branches of onClick, each of which builds a new intent
     * into it.
     */
    Intent i;
    /**
     * Optional "user_name" extra; when present it replaces the stored phone in the phone field.
     */
    private String user_name;
    /**
     * True while the password is shown as plain text; iv_pwd_ctr flips it together with the icon
     * and the transformation method.
     */
    private boolean mbDisplayFlg = false;
    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Message codes for mHandler; MSG_SET_TAGS is accepted but does nothing.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;

    @Override
    public void initPages() {
        // The text is set before the watchers below are attached, so the clear icon's visibility
        // must be set here by hand rather than by afterTextChanged.
        String phone = mgr.getVal(UniqueKey.TELEPHONE);
        et_phone.setText(phone);
        if (et_phone.getText().length() > 0) {
            iv_clear.setVisibility(View.VISIBLE);
            // Places the cursor after the prefilled number so typing appends rather than inserts
            // at the start.
            et_phone.setSelection(et_phone.getText().length());
            et_phone.requestFocus();
        } else {
            iv_clear.setVisibility(View.GONE);
        }

        // Shows the clear icon only while the field holds at least one character, including after
        // the clear icon empties it.
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    iv_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_clear.setVisibility(View.GONE);
                }
            }
        });

        et_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    iv_clear_pwd.setVisibility(View.VISIBLE);
                } else {
                    iv_clear_pwd.setVisibility(View.GONE);
                }
            }
        });

        // Highlights the underline of whichever field has focus; losing focus changes nothing,
        // because the other field's listener repaints both lines.
        et_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    line_phone.setBackgroundResource(R.color.orange);
                    line_pwd.setBackgroundResource(R.color.line);
                }
            }
        });

        et_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    line_phone.setBackgroundResource(R.color.line);
                    line_pwd.setBackgroundResource(R.color.orange);
                }
            }
        });

        // Applied after the stored phone, so a non-empty extra wins; for example a stored
        // "13800000000" is replaced by the passed user_name.
        user_name = getIntent().getStringExtra("user_name");
        if (!TextUtils.isEmpty(user_name)) {
            et_phone.setText(user_name);
            et_phone.setSelection(et_phone.getText().length());
            et_phone.requestFocus();
        }
        //进入登录页面清除消息栏通知
        JPushInterface.clearAllNotifications(mContext);
    }

    @Override
    public String getName() {
        return "LoginActivity";
    }

    /**
     * Runs alias registration on the thread that owns this handler; messages come from setAlias
     * and, after a 60 s delay, from the timeout branch of mAliasCallback.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case MSG_SET_ALIAS:
                        // msg.obj carries the alias String; tags are passed as null.
                        JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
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


    /**
     * Result of alias registration: code 0 is logged as success, and 6002 (timeout) schedules a
     * retry. Other codes are not retried.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    // The retry is queued only when Utils.isConnected reports a network; otherwise
                    // the alias stays unregistered until the next login.
                    if (Utils.isConnected(getApplicationContext())) {
                        // 1000 * 60 = 60 000 ms, matching the 60 s in the log text; the alias
                        // handed back by the callback is resubmitted unchanged.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
            }
        }

    };

    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means none yet.
     */
    private long exitTime = 0;

    /**
     * xUtils binds this handler to every listed view id, including tv_login, which has no injected
     * field.
     */
    @Event(value = {R.id.ll_all_back, R.id.iv_pwd_ctr, R.id.iv_clear, R.id.iv_clear_pwd, R.id.tv_login, R.id.tv_register, R.id.tv_forget})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                et_phone.setText("");
                break;
            case R.id.ll_all_back:
                // Tapping the background hides the soft keyboard; with nothing focused there is no
                // window token to use, so it is skipped.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
            case R.id.iv_pwd_ctr:
                if (!mbDisplayFlg) {
                    mbDisplayFlg = true;
                    iv_pwd_ctr.setImageResource(R.drawable.ico_visible);
                    et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mbDisplayFlg = false;
                    iv_pwd_ctr.setImageResource(R.drawable.ico_invisible);
                    et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the password.
                et_pwd.setSelection(et_pwd.length());
                break;
            case R.id.iv_clear_pwd:
                et_pwd.setText("");
                break;
            case R.id.tv_login:
                // The phone is trimmed but the password is not, so leading or trailing spaces stay
                // part of the password.
                String name = et_phone.getText().toString().trim();
                String pwd = et_pwd.getText().toString();
                // Checks run as empty phone, empty password, then phone format, so only the first
                // failing one shows a toast and no request is made.
                if (TextUtils.isEmpty(name)) {
                    toast("请输入手机号码");
                    return;
                }
                if (TextUtils.isEmpty(pwd)) {
                    toast("请输入密码");
                    return;
                }
                if (!ClassPathResource.isMobileNO(name)) {
                    toast("请输入正确的11位手机号");
                    return;
                }
                initParams(name, pwd);
                break;
            case R.id.tv_forget:
                // The current phone text, possibly empty, is forwarded so the next screen can
                // prefill it.
                i = new Intent(LoginActivity.this, ForgetGetAuthCodeActivity.class);
                i.putExtra("mobile", et_phone.getText().toString().trim());
                i.putExtra("from", "forget");
                startActivity(i);
                break;
            case R.id.tv_register://注册
                // Register opens the same activity as forget; the "from" extra tells the two flows
                // apart.
                i = new Intent(LoginActivity.this, ForgetGetAuthCodeActivity.class);
                i.putExtra("from", "register");
                startActivity(i);
                break;
        }
    }

    /**
     * Fetches client parameters before logging in, sending device_type=1 as a query parameter. On
     * code "1000" it stores the values and calls loginToMainActivity, leaving dlg showing for that
     * request to dismiss. Any other code, a parse error or a network failure dismisses dlg and
     * shows a toast.
     */
    private void initParams(final String mobile, final String pwd) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = new HttpConstant().getAppSvrAddr() + "v2/params";
        RequestParams params = new RequestParams();
        params.put("device_type","1");
        dlg = ProgressDialog.show(mContext, "", "请稍等...");
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    PramInitResponse lb = JSON.parseObject(response, PramInitResponse.class);
                    // A reply without code or data throws here, and the catch turns that into the
                    // parse-failure toast.
                    if (lb.code.equals("1000")) {//参数成功
                        // Every setting is stored as the raw string from the reply; parsing into
                        // numbers is left to the readers of mgr.
                        mgr.putString(UniqueKey.PHOTO_SIZE, lb.data.compression_ratio);
                        mgr.putString(UniqueKey.MSG_COUNT, lb.data.page_size);
                        mgr.putString(UniqueKey.FENCE_FLOW_LOCK, lb.data.fence_flow_lock);
                        mgr.putString(UniqueKey.FENCE_STATUS_LOCK, lb.data.fence_status_lock);
                        mgr.putString(UniqueKey.GATHER_INTERVAL, lb.data.collect_interval);
                        mgr.putString(UniqueKey.PACK_INTERVAL, lb.data.pack_interval);
                        mgr.putString(UniqueKey.SPEED_GATHER_INTERVAL, lb.data.speed_collect_interval);
                        mgr.putString(UniqueKey.ABNORMAL_OFF_SPEED_GATHER_NUMBER, lb.data.report_off_speed_gather_number);
                        mgr.putString(UniqueKey.AVERAGE_SPEED, lb.data.average_speed);
                        mgr.putString(UniqueKey.DRAFT_CHECK_CYCLE, lb.data.draft_check_interval);
                        mgr.putString(UniqueKey.MESSAGE_EXPIRED_TIME, lb.data.msg_expired_time);
                        loginToMainActivity(mobile, pwd);
                    } else {
                        dlg.dismiss();
                        toastCenter(lb.errmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dlg.dismiss();
                    toastCenter("数据解析失败");
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                dlg.dismiss();
                toastCenter("网络连接失败，请检查网络");
            }
        });
    }

    /**
     * Posts the JSON body {username, password, device_id} as application/json. Unlike initParams,
     * this client sets the HttpConstant.TIME_OUT timeout. Exceptions while building the request
     * are only printed, which would leave dlg showing.
     */
    private void loginToMainActivity(final String mobile, final String pwd) {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(HttpConstant.TIME_OUT);
            String url = new HttpConstant().getAppSvrAddr() + "v2/auth/app";
            JSONObject jo = new JSONObject();
            jo.put("username", mobile);
            // The server receives the value returned by Utils.getMD5 for the password, not the
            // typed text.
            jo.put("password", Utils.getMD5(pwd));
            jo.put("device_id", Utils.getDeviceId(mContext));
            StringEntity se = new StringEntity(jo.toString(), HTTP.UTF_8);
            se.setContentType("application/json");
            client.post(mContext, url, se, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(org.json.JSONObject jsonObject) {
                    try {
                        // Dismissed first, so an exception later in this block cannot leave the
                        // dialog on screen.
                        dlg.dismiss();
                        LoginBean lb = JSON.parseObject(jsonObject.toString(), LoginBean.class);
                        if (lb.code.equals("1000")) {
                            // The returned mobile is stored under three keys; TELEPHONE is the one
                            // initPages reads to prefill the phone field next time.
                            mgr.putString(UniqueKey.APP_MOBILE, lb.data.mobile);
                            mgr.putString(UniqueKey.APP_USER_NAME, lb.data.mobile);
                            mgr.putString(UniqueKey.PHOTO_URL, lb.data.photo_url);
                            mgr.putString(UniqueKey.FULL_NAME, lb.data.fullname);
                            mgr.putString(UniqueKey.JPUSH_ALIAS, lb.data.jpush_alias);
                            mgr.putString(UniqueKey.TELEPHONE, lb.data.mobile);
                            try { //登录日志
                                // Connector.getDatabase makes LitePal create or open the database
                                // before LogBean.save; any failure in logging is swallowed so it
                                // cannot stop the login.
                                Connector.getDatabase();
                                LogBean bean = new LogBean();
                                bean.setCreate_time(sdf.format(new Date()));
                                bean.setDevice_id(Utils.getImei(mContext));
                                bean.setMobile(mobile);
                                bean.setLon("");
                                bean.setLat("");
                                bean.setDevice_model(Build.MODEL);
                                bean.setLog_type("1_1_4");
                                bean.setTrans_number("");
                                bean.setApp_ver("A" + Utils.getVerName(mContext));
                                bean.save();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //老司机判断
                            if (lb.data.old_driver.equals("0")){//不是老司机直接跳转主页
                                setAlias(lb.data.jpush_alias);
                                mgr.putString(UniqueKey.TOKEN, lb.data.token);
                                startActivity(new Intent(mContext, MainActivity05.class));
                                LoginActivity.this.finish();
                            }else {//是老司机验证授权码
                                Intent i = new Intent(LoginActivity.this, GetAuthCodeActivity.class);
                                i.putExtra("mobile",mobile);
                                i.putExtra("alias",lb.data.jpush_alias);
                                i.putExtra("token", lb.data.token);
                                startActivity(i);
                            }

                            // Runs on both branches, so coming back to this screen shows an empty
                            // password field.
                            et_pwd.setText("");
                        } else {
                            toastCenter(lb.errmsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.onSuccess(jsonObject);
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    try {
                        // Guarded so the network-failure toast still appears if dismissing throws.
                        dlg.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    toast("网络连接失败，请检查网络");
                    super.onFailure(throwable, s);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 极光推送服务设置别名
    private void setAlias(String alias) {
        // Rejects an empty alias or one Utils.isValidTagAndAlias refuses, each with a toast;
        // otherwise it queues MSG_SET_ALIAS so mHandler does the registration.
        if (TextUtils.isEmpty(alias)) {
            toast("alias不能为空");
            return;
        }
        if (!Utils.isValidTagAndAlias(alias)) {
            toast("格式不对"); //判断Alias和Tag是不是符合规则
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
    }

    /**
     * 按两次退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 1000 ms send the user to the home screen. For example, a press
        // at t=5000 shows the hint, sets exitTime=5000 and returns false. A press at 5800 (800 ms
        // later) launches the home intent, while one at 6200 (1200 ms later) shows the hint again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if ((System.currentTimeMillis() - exitTime) > 1000) {
                toastCenter("再按一次退出程序");
                exitTime = System.currentTimeMillis();
                return false;
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                return true;
            }
        }
        // Keys other than back get the base activity's handling.
        return super.onKeyDown(keyCode, event);
    }
}
