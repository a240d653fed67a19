/*
 * Shows a truck plate and lets the driver either confirm binding a scanned plate or release the
 * plate already bound, with the mode taken from the BIND intent extra in initPages. A click on the
 * action button calls unbind, which posts a JSON body with the token, a type flag and a plate, and
 * shows a progress dialog while it waits. On code "1000" the stored PLATE value in mgr is set or
 * cleared, the screen named by the "from" extra is reopened with CLEAR_TOP, and this activity
 * finishes. Session codes lead to exit(). The type and from values set in initPages are read again
 * in the click and response paths.
 */
package com.talnelin.camel.ui.v03;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.CaptureResponse;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.ui.v05.MessageActivity;
import com.talnelin.camel.ui.v05.MySetting;
import com.talnelin.camel.ui.v05.WaybillManageActivity;
import com.talnelin.camel.util.DialogUtil;

import org.apache.http.entity.StringEntity;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 查看绑定车辆类(解除绑定车辆页面)
 */
@ContentView(R.layout.activity_view_bind_vehicle)
public class ViewBindVehicleActivity extends BaseActivity {
    private static final String TAG = ViewBindVehicleActivity.class.getSimpleName();

    @ViewInject(R.id.title)
    private TextView title; // 标题
    @ViewInject(R.id.tv_tip)
    private TextView tv_tip; // 当前绑定车辆
    @ViewInject(R.id.tv_vehicleNo)
    private TextView tv_vehicleNo; // 车辆编号
    @ViewInject(R.id.tv_unbind)
    private TextView tv_unbind; // 解除车辆绑定

    /**
     * Read only in scan mode, where it is displayed and sent as the plate to bind.
     */
    private String vehicle_no; // 车辆编号
    /**
     * Holds FROM_SCAN_VIEW or FROM_VIEW; any other value leaves the labels as laid out and sends a
     * body holding only the token.
     */
    private String type; // 绑定车辆或查看车辆绑定情况
    /**
     * Compared with "FROM_WAYBILLMANAGE", "FROM_MESSAGE" and "FROM_MINE" after a successful
     * request; any other value just finishes this screen.
     */
    private String from; // 来自哪个页面
    public static final String FROM_SCAN_VIEW = "FROM_SCAN_VIEW"; // 来自扫描页面的车辆绑定
    public static final String FROM_VIEW = "FROM_VIEW"; // 来自查看绑定车辆页面

    //加载进度
    ProgressDialog dlg;

    @Override
    protected void initPages() {
        // 获取传递过来的车辆编号
        vehicle_no = getIntent().getStringExtra(UniqueKey.VEHICLE_NO.toString());
        // 获取车辆绑定类型(是扫描绑定还是查看绑定车辆)
        type = getIntent().getStringExtra(UniqueKey.BIND.toString());
        // 获取来自哪个页面(FROM_WAYBILLMANAGE代表是来自运单管理页面)
        from = getIntent().getStringExtra("from");
        // 来自扫描页面的车辆绑定
        if (type.equals(FROM_SCAN_VIEW)) {
            title.setText("");
            tv_unbind.setText("确认绑定");
            tv_tip.setText("车辆信息：");
            tv_vehicleNo.setText(vehicle_no);
        } else if (type.equals(FROM_VIEW)) {
            // 来自查看绑定车辆页面
            title.setText("");
            tv_tip.setText("当前已绑定车辆：");
            tv_unbind.setText("解除车辆绑定");
            // Shows the plate stored by an earlier successful bind rather than an intent extra.
            tv_vehicleNo.setText(mgr.getVal(UniqueKey.PLATE));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public String getName() {
        return "ViewBindVehicleActivity";
    }

    /**
     * xUtils routes clicks on both views here; the tv_unbind button runs the request for both
     * modes, binding or unbinding.
     */
    @Event({R.id.tv_unbind, R.id.back})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_unbind:
                // 解除车辆绑定
                unbind();
                break;
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    /**
     * 绑定或解除绑定车辆
     */
    private void unbind() {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            // HttpConstant.TIME_OUT is 45000 milliseconds, because the client takes its timeout in
            // milliseconds.
            client.setTimeout(HttpConstant.TIME_OUT);// 设置链接超时时间45秒
            // The same endpoint serves both operations; the "type" field in the body selects which
            // one runs.
            String url = new HttpConstant().getAppSvrAddr() + "v2/trucks/id";

            JSONObject jo = new JSONObject();
            jo.put("token", mgr.getVal(UniqueKey.TOKEN));
            // For example, in view mode with stored plate P the body is {"token":…, "type":"2",
            // "plate":"P"}, while scan mode sends "1" and the scanned plate.
            if (type.equals(FROM_VIEW)) {
                jo.put("type", "2");// 绑定1或解绑2
                jo.put("plate", mgr.getVal(UniqueKey.PLATE));
            } else if (type.equals(FROM_SCAN_VIEW)) {
                jo.put("type", "1");// 绑定1或解绑2
                jo.put("plate", vehicle_no);
            }

            StringEntity se = new StringEntity(jo.toString(), "UTF-8");
            se.setContentType("application/json");
            // 显示加载框
            dlg = ProgressDialog.show(mContext, "", "请稍等...");
            client.post(mContext, url, se, "application/json", new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(org.json.JSONObject jsonObject) {
                    try {
                        dlg.dismiss();
                        // The response code is compared as a string, so "1000", "1101" and "1103"
                        // must match the server text exactly.
                        CaptureResponse captureResponse = JSON.parseObject(jsonObject.toString(), CaptureResponse.class);
                        if (captureResponse.code.equals("1000")) {
                            if (type.equals(FROM_SCAN_VIEW)) {
                                // The plate comes from the server reply, not the local extra, and
                                // is what a later view-mode visit shows.
                                mgr.putString(UniqueKey.PLATE, captureResponse.data.plate);
                                toast("您已成功绑定车牌号：\n" + captureResponse.data.plate + "车辆");
                            } else if (type.equals(FROM_VIEW)) {
                                // The toast reads the stored plate before the next line clears it;
                                // swapping them would show an empty plate.
                                toast("您已解除与车牌号：\n" + mgr.getVal(UniqueKey.PLATE) + "车辆的绑定");
                                mgr.putString(UniqueKey.PLATE, "");

                            }

                            // 跳转回到原来的页面
                            if (from.equals("FROM_WAYBILLMANAGE")) {
                                // 从运单管理页面过来的
                                Intent intent = new Intent(ViewBindVehicleActivity.this, WaybillManageActivity.class);
                                // CLEAR_TOP removes the activities above an existing instance of
                                // the target, so returning does not pile up copies.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else if (from.equals("FROM_MESSAGE")) {
                                // 从我的消息页面过来的
                                Intent intent = new Intent(ViewBindVehicleActivity.this, MessageActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else if (from.equals("FROM_MINE")) {
                                // 从我的页面过来的
                                Intent intent = new Intent(ViewBindVehicleActivity.this, MySetting.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            // Runs after any successful request, whether or not a matching screen
                            // was started.
                            ViewBindVehicleActivity.this.finish();
                        } else if (captureResponse.code.equals("1101")) {
                            // exit() runs only when the user presses the dialog button; until then
                            // this screen stays open.
                            DialogUtil.inform(mContext, "账号过期", captureResponse.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exit();//退出登录
                                }
                            });
                        } else if (captureResponse.code.equals("1103")) {
                            DialogUtil.inform(mContext, "下线通知", captureResponse.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exit();
                                }
                            });
                        } else {//其它错误码
                            DialogUtil.inform(mContext, captureResponse.errmsg);
                        }
                    } catch (Exception e) {
                        // Parsing or field errors, such as a reply without data, are only printed;
                        // the dialog was already dismissed at the top of the block.
                        e.printStackTrace();
                    }
                    super.onSuccess(jsonObject);
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    try {
                        dlg.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Shown for every failure, whatever its cause, after the progress dialog is
                    // dismissed.
                    toast("网络连接失败，请检查网络");
                    super.onFailure(throwable, s);
                }
            });
        } catch (Exception e) {
            // Errors while building the request are only printed; if they happen before the dialog
            // is shown, no dialog appears.
            e.printStackTrace();
        }
    }
}
