/*
 * Shows the signed-in user's name, avatar and a QR code whose content is the APP_USER_NAME value,
 * an underscore and a time in seconds. The first code uses the device clock; initPages then asks
 * the server for its time through getTimeFromServer and redraws the code with it. A refresh tap
 * repeats the request only while canClick is true, and delayUpdate re-enables it UPDATE_TIME
 * milliseconds after a successful redraw. The avatar is reloaded from the server in every
 * onResume.
 */
package com.talnelin.camel.ui.v05;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.TimestampResponse;
import com.talnelin.camel.customview.CircleImageView;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.HttpConstant;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.QRCodeUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.my_qrcode_activity)
public class MyQRCodeActivity extends BaseActivity {
    public static final String TAG = MyQRCodeActivity.class.getSimpleName();
    /**
     * Delay in milliseconds between a successful redraw and re-enabling refresh with the default
     * prompt label.
     */
    public static final int UPDATE_TIME = 1500;
    @ViewInject(R.id.head)
    private CircleImageView head;
    @ViewInject(R.id.back)
    private ImageView back;
    @ViewInject(R.id.name)
    private TextView name;
    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.iv_qrcode)
    private ImageView iv_qrcode;
    int screenWidth;
    String timeFromServer;
    Bitmap bm;
    @ViewInject(R.id.iv_refresh)
    private ImageView iv_refresh;
    @ViewInject(R.id.tv_refresh)
    private TextView tv_refresh;
    /**
     * Cleared when a request starts and set again on failure, on a parse error or after the delay,
     * so taps during a request or the following 1.5 seconds are ignored.
     */
    boolean canClick=true;
    /**
     * Counts successful redraws; the first one, triggered from initPages, keeps the default label
     * instead of showing the updated one.
     */
    int index=0;

    @Override
    protected void initPages() {
        title.setText("我的二维码");
        name.setText(mgr.getVal(UniqueKey.FULL_NAME));
        Display display = getWindowManager().getDefaultDisplay();
        System.out.println("width-display :" + display.getWidth());
        System.out.println("heigth-display :" + display.getHeight());
        screenWidth = display.getWidth();
        // Square code sized to the display width; currentTimeMillis divided by 1000 drops the
        // milliseconds, so 1234567 ms becomes 1234.
        bm=QRCodeUtils.createQRImage(mgr.getVal(UniqueKey.APP_USER_NAME)+"_"+System.currentTimeMillis()/1000,screenWidth,screenWidth);
        if (bm!=null){
            iv_qrcode.setImageBitmap(bm);
        }
        //观开始二维码的时候，从服务器获取当前时间
        getTimeFromServer();
    }

    @Override
    public String getName() {
        return "MyQRCode";
    }

    @Override
    public void onResume() {
        super.onResume();
        HttpConstant hc = new HttpConstant();
        // The photo URL carries PHOTO_URL (empty if unset) and the stored token as query
        // parameters; the head drawable is shown while loading and on error.
        Picasso.with(this)
                .load(hc.getAppSvrAddr()
                        + "v2/media/photo?file="
                        + mgr.getVal(UniqueKey.PHOTO_URL, "") + "&token="
                        + mgr.getVal(UniqueKey.TOKEN)).placeholder(R.drawable.head)
                .error(R.drawable.head).into(head);

    }

    @Event(value = {R.id.back ,R.id.rela_refresh})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.rela_refresh:
                if (canClick){
                    getTimeFromServer();
                }
                break;
        }
    }

    /**
     * 向服务器获取当前时间
     */
    private void getTimeFromServer(){
        canClick=false;
        RequestParams params = new RequestParams();
        ApiCaller.call(mContext, "v2/params/time", params, false, true, true,
                new ApiCaller.AHandler(mContext, true, null, null) {

                    @Override
                    protected void onOk(String data) {
                        super.onOk(data);
                        try {
                            TimestampResponse tsr = JSON.parseObject(data, TimestampResponse.class);
                            // This float-to-int value is overwritten by the substring result below
                            // whenever tsr.data contains a dot.
                            timeFromServer=(int) Float.parseFloat(tsr.data)+"";
                            //服务器返回的时间后面会拼接.xxxx，这里截掉小数部分
                            try {
                                // "123.45" gives "123". Without a dot indexOf returns -1,
                                // substring throws, and the catch falls back to the float-to-int
                                // value.
                                timeFromServer=tsr.data.substring(0, tsr.data.indexOf("."));
                            }catch (Exception e){
                                timeFromServer=(int) Float.parseFloat(tsr.data)+"";
                                e.printStackTrace();
                            }
                            // Same content format as in initPages, now using the server's seconds.
                            bm=QRCodeUtils.createQRImage(mgr.getVal(UniqueKey.APP_USER_NAME)+"_"+timeFromServer,screenWidth,screenWidth);
                            if (bm!=null){
                                iv_qrcode.setImageBitmap(bm);
                            }
                            if (index>0) {
                                iv_refresh.setImageResource(R.drawable.btn_updated);
                                tv_refresh.setText("已更新");
                                tv_refresh.setTextColor(getResources().getColor(R.color.text_update));
                            }
                            index++;
                            // Refresh stays disabled until the delayed runnable fires.
                            delayUpdate();
                        }catch (Exception e){
                            canClick=true;
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        super.onFailure(throwable, s);
                        // Re-enabled at once on failure so the user can retry.
                        canClick=true;
                    }
                });
    }


/**
 * Posts a runnable through a new Handler that, after UPDATE_TIME, re-enables refresh and restores
 * the default icon, prompt text and color.
 */
private void delayUpdate(){
    Handler handler=new Handler();
    handler.postDelayed(new Runnable() {
        @Override
        public void run() {
            canClick=true;
            iv_refresh.setImageResource(R.drawable.btn_update);
            tv_refresh.setText("调度员扫二维码，进行时间记录");
            tv_refresh.setTextColor(getResources().getColor(R.color.text_default));
        }
    },UPDATE_TIME);
}

}
