/*
 * Runs the phone check shared by registration and password recovery: the user enters a mobile
 * number, requests an SMS code, and submits it for server verification before moving on to
 * ModifyNewPwdActivity. The "from" extra sets the title and the request type, and is passed on to
 * the next screen. Two text watchers keep the button styles in step with the fields, and the
 * onTick flag shared with the countdown keeps get-code disabled while a resend wait runs. An SMS
 * receiver, registered in initPages and unregistered in onDestroy, pulls a six-digit code from
 * incoming messages and fills the code field through the handler.
 */
package com.talnelin.camel.ui.v05;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.constant.Constant;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.ClassPathResource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_register_getcode)
public class ForgetGetAuthCodeActivity extends BaseActivity {
    public static final String TAG = ForgetGetAuthCodeActivity.class.getSimpleName();
    @ViewInject(R.id.btn_title_right)
    private TextView btn_title_right;
    @ViewInject(R.id.iv_clear)
    private ImageView iv_clear;
    @ViewInject(R.id.iv_clear_mobile)
    private ImageView iv_clear_mobile;
    @ViewInject(R.id.et_mobile)
    private EditText et_mobile;
    @ViewInject(R.id.tv_getcode)
    private TextView tv_getcode;
    @ViewInject(R.id.et_code)
    private EditText et_code;
    @ViewInject(R.id.tv_next)
    private TextView tv_next;

    /**
     * Matches exactly six consecutive digits that are not part of a longer digit run: in "code
     * 123456, valid" it finds 123456, while "1234567" yields no match.
     */
    private String patternCoder = "(?<!\\d)\\d{6}(?!\\d)";
    private IntentFilter filter;
    private BroadcastReceiver smsReceiver;
    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.tv_protocol)
    private TextView tv_protocol;
    /**
     * Set from the trimmed input on each get-code or next tap, so it is not kept in step with
     * later edits to the field.
     */
    String mobile;

    /**
     * Read from the "from" extra; "register" and "forget" are the values the code branches on, and
     * it is forwarded unchanged to the next screen.
     */
    private String from;

    @Override
    protected void initPages() {
        from = getIntent().getStringExtra("from");
        // Registered before the mobile prefill below, so a number passed in the intent already
        // updates the button states.
        et_mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    // While a countdown runs, onTick keeps get-code in its disabled state even as
                    // the number is edited; the countdown's onFinish restores it.
                    if (!onTick){
                        iv_clear_mobile.setVisibility(View.VISIBLE);
                        tv_getcode.setTextColor(getResources().getColor(R.color.text));
                        tv_getcode.setBackgroundColor(getResources().getColor(R.color.orange));
                        tv_getcode.setEnabled(true);
                    }
                    // The next button only gets its active look when both fields hold text; its
                    // click handler checks the same condition itself.
                    if (et_code.getText().toString().trim().length() > 0) {
                        tv_next.setTextColor(getResources().getColor(R.color.text));
                        tv_next.setBackgroundResource(R.drawable.bg_orange_radius);
                    }
                } else {
                    // An empty number disables get-code even during a countdown, and dims next
                    // whatever the code field holds.
                    iv_clear_mobile.setVisibility(View.GONE);
                    tv_getcode.setTextColor(getResources().getColor(R.color.text_light));
                    tv_getcode.setBackgroundColor(getResources().getColor(R.color.orange_light));
                    tv_getcode.setEnabled(false);
                    tv_next.setTextColor(getResources().getColor(R.color.text_light));
                    tv_next.setBackgroundResource(R.drawable.bg_orange_disable_radius);
                }
            }
        });

        // Any from value other than "register", including null, gets the forgot-password title.
        title.setText("register".equals(from) ? "注册" : "忘记密码");
        btn_title_right.setVisibility(View.GONE);
        // Prefills the number from the "mobile" extra, with an empty string when the extra is
        // missing or empty.
        et_mobile.setText(TextUtils.isEmpty(getIntent().getStringExtra("mobile")) ? "" : getIntent().getStringExtra("mobile"));
        registerSmsReceiver();

        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    iv_clear.setVisibility(View.VISIBLE);
                    if (et_mobile.getText().toString().trim().length() > 0) {
                        tv_next.setTextColor(getResources().getColor(R.color.text));
                        tv_next.setBackgroundResource(R.drawable.bg_orange_radius);
                    }
                } else {
                    iv_clear.setVisibility(View.GONE);
                    tv_next.setTextColor(getResources().getColor(R.color.text_light));
                    tv_next.setBackgroundResource(R.drawable.bg_orange_disable_radius);
                }
            }
        });
    }


    /**
     * Listens for incoming SMS while this screen exists and forwards any six-digit code it finds
     * to the handler, which writes it into the code field.
     */
    private void registerSmsReceiver() {
        //动态注册广播接收器
        //注册的意图过滤器
        filter = new IntentFilter();
        //为意图过滤器添加action过滤条件，定义这个过滤器要过滤的具体的广播消息（广播事件）
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		/*
         * receiver 的 priority用来定义这个广播接收器接收广播事件的优先级，也就是哪个Receiver会比较早的接收到广播事件。
		 */
        filter.setPriority(Integer.MAX_VALUE);
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //只要Receiver接收到sms广播事件
                Object[] objs = (Object[]) intent.getExtras().get("pdus");
                // Each PDU is parsed and matched on its own, so a code split across parts is not
                // found, and several matching parts each post a message, leaving the last one in
                // the field.
                for (Object obj : objs) {
                    byte[] pdu = (byte[]) obj;
                    SmsMessage sms = SmsMessage.createFromPdu(pdu);
                    //短信的内容
                    String message = sms.getMessageBody();
                    //短信的发送号码
                    String from = sms.getOriginatingAddress();
                    Log.d("短信来源", "from ：" + from);
                    if (!TextUtils.isEmpty(from)) {//如果是从所有短信中获取到的验证码，那么一定会有发件人电话号码
                        String code = patternCode(message);
                        if (!TextUtils.isEmpty(code)) {
                            // what = 1 is the only case handleMessage acts on.
                            Message msg = new Message();
                            msg.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putString("messagecode", code);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        };
        //注册intent过滤器和Receiver
        registerReceiver(smsReceiver, filter);
    }

    /**
     * Returns the first six-digit match in the text, or null when the text is empty or has no
     * match; the pattern is compiled again on each call.
     */
    private String patternCode(String patternContent) {
        String patternCode = null;
        if (!TextUtils.isEmpty(patternContent)) {
            Pattern p = Pattern.compile(patternCoder);
            Matcher matcher = p.matcher(patternContent);
            if (matcher.find()) {
                patternCode = matcher.group();
            }
        }
        return patternCode;
    }

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it runs
     * on the main looper, where touching et_code is allowed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String code = msg.getData().getString("messagecode");
                    //运用Bundle和Handler将Msg对象中得到code传给UI线程
                    et_code.setText(code);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in registerSmsReceiver, so the receiver does not
        // outlive the activity.
        unregisterReceiver(smsReceiver);
        // A countdown still running would keep updating this destroyed screen.
        if (counter != null) {
            counter.cancel();
        }
    }


    @Event({R.id.iv_clear, R.id.tv_getcode, R.id.tv_next, R.id.iv_clear_mobile,R.id.tv_protocol,R.id.back,R.id.btn_title_right})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                et_code.setText("");
                break;
            // An empty number is ignored without a message; a nonempty one must pass
            // ClassPathResource.isMobileNO before a code is requested.
            case R.id.tv_getcode:
                mobile = et_mobile.getText().toString().trim();
                if (mobile.length() > 0) {
                    if (!ClassPathResource.isMobileNO(mobile)) {
                        toastCenter("请输入正确的11位手机号");
                    } else {
                        requestCode(mobile);
                    }
                }
                break;
            case R.id.tv_next:
                mobile = et_mobile.getText().toString().trim();
                // Both fields must be nonempty, and the code must then be exactly six characters,
                // the same length the SMS pattern extracts, before the server check runs.
                if (et_code.getText().toString().length() > 0 && et_mobile.getText().toString().trim().length() > 0) {
                    if (!ClassPathResource.isMobileNO(mobile)) {
                        toastCenter("请输入正确的11位手机号");
                    }else if ((et_code.getText().toString().length() != 6)) {
                        toastCenter("验证码错误，请重新输入");
                    } else {
                        verifyCode(et_code.getText().toString(),mobile);
                    }
                }
                break;
            case R.id.iv_clear_mobile:
                et_mobile.setText("");
                break;
            case R.id.tv_protocol:
                startActivity(new Intent(ForgetGetAuthCodeActivity.this, LicenseActivity.class));
                break;
            case R.id.back:
                finish();
                break;
            case R.id.btn_title_right:
                popOption();
                break;
        }

    }

    /**
     * Shows a two-item list; only the first item acts, and picking either item closes the dialog.
     */
    private void popOption() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence[] OPTIONS = {"加入QQ群", "取消"};

        builder.setItems(OPTIONS, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        joinQQGroup("YOUR_QQ_GROUP_KEY");
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * @param key 对应的QQ群key 不是群号
     */
    public boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        // The key is appended to the end of the URI's encoded query string.
        intent.setData(Uri
                .parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                        + key));
        // Returns true once an activity accepts the intent; if none can handle the scheme,
        // startActivity throws, and the method shows a toast and returns false.
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            toast("当前未安装QQ,请安装后使用");
            return false;
        }
    }

    /**
     * Posts the number and code to the verification endpoint; only a response code of "1000" moves
     * on, carrying mobile, msg_code and from to ModifyNewPwdActivity.
     */
    private void verifyCode(final String code, final String mobile) {
        RequestParams params = new RequestParams();
        try {
            params.put("telephone", mobile);
            params.put("sms_code", code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //验证验证码
        ApiCaller.call(ForgetGetAuthCodeActivity.this, "v2/messages/sms/id", params, false, true, false, new ApiCaller.AHandler(this, true, null, null) {
            @Override
            protected void onOk(String data) {
                try {
                    SimpleResponse response = JSON.parseObject(data, SimpleResponse.class);
                    if (response.code.equals("1000")){
                        Intent i = new Intent(ForgetGetAuthCodeActivity.this, ModifyNewPwdActivity.class);
                        i.putExtra("mobile", mobile);
                        i.putExtra("msg_code",code);
                        i.putExtra("from", from);
                        startActivity(i);
                    }else {
                        // Other codes show the server's errmsg; a parse failure is only printed,
                        // which leaves the user on this screen with no message.
                        toastCenter(response.errmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error_msg) {
                // Falls through to AHandler's default failure handling.
                super.onFailure(throwable, error_msg);
            }
        });
    }


    // 倒计时
    private void startCounter(int sec) {

        // Runs for sec + 1 seconds with one-second ticks, and each tick shows (remaining ms −
        // 1000) / 1000: if sec were 60, a tick with 61000 ms left shows 60s. The timer is stored
        // in counter so onDestroy can cancel it.
        counter = new CountDownTimer((sec + 1) * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) ((millisUntilFinished - 1000) / 1000);
                tv_getcode.setText(seconds + "s");
                tv_getcode.setTextColor(getResources().getColor(R.color.text_light));
                tv_getcode.setBackgroundColor(getResources().getColor(R.color.orange_light));
                tv_getcode.setEnabled(false);
                // Sets the flag read by the mobile watcher, so edits to the number cannot
                // re-enable the button mid-countdown.
                onTick = true;
            }

            @Override
            public void onFinish() {
                // On finish the button is re-enabled and labelled for a resend, and clearing
                // onTick lets the mobile watcher manage it again.
                tv_getcode.setText("重新获取");
                tv_getcode.setTextColor(getResources().getColor(R.color.text));
                tv_getcode.setBackgroundColor(getResources().getColor(R.color.orange));
                tv_getcode.setEnabled(true);
                onTick = false;
            }
        }.start();

    }

    /**
     * Shared between the countdown and the mobile watcher; true from the first tick until
     * onFinish.
     */
    boolean onTick = false;

    /**
     * The running countdown, cancelled in onDestroy.
     */
    private CountDownTimer counter;


    /**
     * Asks the server to send a code; type is "register" or "modify" depending on from, and is
     * left out for any other value.
     */
    private void requestCode(String mobile) {
        RequestParams params = new RequestParams();
        try {
            params.put("telephone", mobile);
            if (from.equals("register")){
                params.put("type", "register");
            }else if (from.equals("forget")){
                params.put("type", "modify");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiCaller.call(ForgetGetAuthCodeActivity.this, "v2/messages/sms", params, false, true, false, new ApiCaller.AHandler(this, true, null, null) {
            @Override
            protected void onOk(String data) {
                try {
                    SimpleResponse response = JSON.parseObject(data, SimpleResponse.class);
                    // The countdown starts only after the server accepts the request, so a
                    // rejected or failed request leaves get-code usable for another try.
                    if (response.code.equals("1000")) {
                        startCounter(Constant.COUNTER);
                        toast("验证码已发送，请注意查看短信");
                    } else {
                        toastCenter(response.errmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error_msg) {
                super.onFailure(throwable, error_msg);
            }
        });
    }

}
