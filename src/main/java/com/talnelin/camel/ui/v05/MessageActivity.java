/*
 * Shows locally stored push messages as a list, newest first, above a banner that tells whether a
 * vehicle is bound to the account. refreshData reads MsgBean rows through LitePal, turns each into
 * a MessageResponse.Item for the list adapter and then broadcasts the unread count. Tapping an
 * item marks it read, rebuilds the list and opens a screen chosen by the item's type. checkIsBind
 * asks the server for the bound truck from check and on each onResume, saving the plate and
 * setting the banner views and the isBind flag that gates banner taps. A receiver registered in
 * initPages and unregistered in onDestroy calls pullToRefresh when a new message arrives.
 */
package com.talnelin.camel.ui.v05;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.CaptureResponse;
import com.talnelin.camel.bean.MessageResponse;
import com.talnelin.camel.bean.MsgBean;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.ActivityWithTitleAndListNotNet;
import com.talnelin.camel.ui.v03.CaptureV2Activity;
import com.talnelin.camel.ui.v03.ViewBindVehicleActivity;
import com.talnelin.camel.ui.v03.WaybillEventActivity;
import com.talnelin.camel.ui.v04.WaybillDetailV04;
import com.talnelin.camel.util.DialogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 推送的消息
 */

public class MessageActivity extends ActivityWithTitleAndListNotNet {
    private static final String TAG = MessageActivity.class.getSimpleName();
    @Override
    protected String getTitleText() {return "消息中心";}

    public static final String ACTION_REFRESH = "com.talnelin.camel.ACTION_REFRESH";
    /**
     * The one action the receiver's filter holds; a broadcast with it triggers pullToRefresh.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.talnelin.camel.MESSAGE_RECEIVED_ACTION";
    /**
     * Carries the unread count as a string extra named msg_count, sent at the end of each
     * refreshData.
     */
    public static final String BROADCAST_ACTION = "data.broadcast.action.send_msg"; // 发送消息数广播动作
    private MessageReceiver mMessageReceiver;
    @ViewInject(R.id.back)private ImageView back;
    @ViewInject(R.id.rela_bind)private RelativeLayout rela_bind;
    @ViewInject(R.id.tv_content)private TextView tv_content;
    @ViewInject(R.id.tv_bindVehicle)private TextView tv_bindVehicle;
    @ViewInject(R.id.title)private TextView title;
    @ViewInject(R.id.iv_car)private ImageView iv_car;
    /**
     * isBind is set only by checkIsBind's response, and while it is false taps on the banner do
     * nothing; i holds the last Intent built in onClick.
     */
    private boolean isBind = false;Intent i;
    /**
     * Unread count as decimal text, for example "3" when three rows have isRead "0"; overwritten
     * by each sendMsgCountBroadcast.
     */
    String msg_count ="";

    /**
     * Shared by refreshData, which formats stored times, and onItemClick, which parses the shown
     * text back, so both rely on this one pattern.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Override
    protected void initPages(){
        MobclickAgent.onEvent(mContext, "enter_message_center");
        registerMessageReceiver();
    }

    @Override
    public String getName() {
        return "MessageActivity";
    }

    @Override
    protected void onDataHandle() {
        // Loads from the local database rather than the network, by rebuilding the list through
        // refreshData.
        refreshData();
    }

    @Override
    protected void changeEmptyIcon(ImageView icon){
        super.changeEmptyIcon(icon);
        // Runs after super, so this no-message picture replaces whatever icon the base class set.
        icon.setImageResource(R.drawable.icon_no_message);
    }

    @Override
    protected void check(){
        // Besides the base check, refreshes the vehicle banner from the server.
        super.check();
        checkIsBind();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // Reads the time, waybill number, type and database id of the tapped item as built in
        // refreshData.
        String time = ((MessageResponse.Item) parent.getAdapter().getItem(position)).datetime;
        String trans_no = ((MessageResponse.Item)parent.getItemAtPosition(position)).trans_number;
        String type = ((MessageResponse.Item)parent.getItemAtPosition(position)).type;
        int sid = ((MessageResponse.Item)parent.getItemAtPosition(position)).id;


        // Parsing the shown time acts as a guard: if it fails, the ParseException skips marking
        // the message read, but navigation below still happens.
        try {
            sdf.parse(time).getTime();
            MsgBean bean = new MsgBean();
            bean.setIsRead("1");
            // Sets isRead to "1" on the row whose id matches, e.g. item id 7 gives the condition
            // id = "7"; other rows are untouched.
            bean.updateAll("id = ?",sid+"");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Rebuilding here hides the unread dot and resends the unread count before the next screen
        // opens.
        adapter.clear();
        refreshData();

        // Type "0" opens the waybill detail and "1" the waybill events, both given the waybill
        // number as TRANS_NO; "2" opens waybill management with no extras; any other type opens
        // nothing.
        if(type.equals("0")){
            Intent it =new Intent(mContext, WaybillDetailV04.class);
            it.putExtra("TRANS_NO",trans_no);
            startActivity(it);
        }else if(type.equals("1")){
            Intent it =new Intent(mContext,WaybillEventActivity.class);
            it.putExtra("TRANS_NO",trans_no);
            startActivity(it);
        }else if(type.equals("2")){
            Intent it =new Intent(mContext, WaybillManageActivity.class);
            startActivity(it);
        }

    }

    @Event({R.id.tv_bindVehicle,R.id.rela_bind,R.id.back})
    private void onClick(View v){
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.tv_bindVehicle:
                // Opens the scanner tagged through the SCAN key as launched from this screen.
                i = new Intent(this, CaptureV2Activity.class);
                i.putExtra(UniqueKey.SCAN.toString(),"FROM_MESSAGE");
                startActivity(i);
                break;
            case R.id.rela_bind:
                // The banner leads to the bound-vehicle view only after checkIsBind has confirmed
                // a plate.
                if(isBind){
                   i = new Intent(this, ViewBindVehicleActivity.class);
                    i.putExtra(UniqueKey.BIND.toString(),"FROM_VIEW");
                    i.putExtra("from","FROM_MESSAGE");
                    startActivity(i);}

                break;
        }
    }


    private void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // High priority puts this receiver ahead of lower-priority ones for ordered broadcasts.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onResume() {
        // Re-queries the binding on every return to the screen, so a change made elsewhere shows
        // in the banner.
        checkIsBind();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in initPages.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    @Override
    protected int getLayout() {
        return R.layout.frag_msg;
    }

    @Override
    protected MyAdapter newAdapter() {
        return new MyAdapter(this);
    }

    /**
     * Binds each MessageResponse.Item from the base adapter's data list to a msg_list_item row.
     */
    public class MyAdapter<T> extends ActivityWithTitleAndListNotNet.MyAdapter<MessageResponse.Item> {

        public MyAdapter(ActivityWithTitleAndListNotNet f) {
            super(f);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row brings its ViewHolder in the tag, so the findViewById lookups run
            // once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.msg_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MessageResponse.Item item = data.get(position);
            // A visible dot marks an unread message, isRead "0"; INVISIBLE rather than GONE keeps
            // the row's layout unchanged.
            if (item.isRead.equals("0")) {holder.dot.setVisibility(View.VISIBLE);}
            else                         {holder.dot.setVisibility(View.INVISIBLE);}
            holder.waybill_status.setText(item.title);
            holder.waybill_no.setText("运单号：" + item.trans_number);
            holder.waybill_desc.setText(item.content);
            holder.timestamp.setText(item.datetime);
            return convertView;
        }

        /**
         * Caches a row's child views; stored as the row's tag by getView.
         */
        private class ViewHolder {
            public ImageView dot;
            public TextView waybill_status;
            public TextView waybill_no;
            public TextView waybill_desc;
            public TextView timestamp;

            ViewHolder(View view) {
                dot = (ImageView) view.findViewById(R.id.ivMsgCricle);
                waybill_status = (TextView) view.findViewById(R.id.waybill_status);
                waybill_no = (TextView) view.findViewById(R.id.waybill_no);
                waybill_desc = (TextView) view.findViewById(R.id.waybill_desc);
                timestamp = (TextView) view.findViewById(R.id.timestamp);
            }
        }
    }

    /**
     * 校验是否绑定车辆
     */
    private void checkIsBind() {
        // Only the saved token is sent; the response's data.plate tells whether a vehicle is
        // bound.
        RequestParams params = new RequestParams();
        params.put("token", mgr.getVal(UniqueKey.TOKEN));
        ApiCaller.call(mContext, "v2/trucks/id", params, false, false, true, new ApiCaller.AHandler(mContext, true, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                try {
                    CaptureResponse response = JSON.parseObject(data, CaptureResponse.class);
                    // Code 1000 with a non-empty plate saves the plate and shows it; with an empty
                    // plate, or with code 1701, the saved plate is cleared and the bind prompt is
                    // shown instead.
                    if (response.code.equals("1000")) {//服务器返回查询成功

                        if (!TextUtils.isEmpty(response.data.plate)) {//绑定车
                            mgr.putString(UniqueKey.PLATE, response.data.plate);
                            isBind = true;
                            rela_bind.setVisibility(View.VISIBLE);
                            iv_car.setVisibility(View.VISIBLE);
                            tv_content.setText("已绑定：" + response.data.plate);
                            tv_bindVehicle.setVisibility(View.GONE);
                        } else {
                            mgr.putString(UniqueKey.PLATE, "");
                            isBind = false;
                            rela_bind.setVisibility(View.VISIBLE);
                            iv_car.setVisibility(View.GONE);
                            tv_content.setText("绑定车辆查看更多运单");
                            tv_bindVehicle.setVisibility(View.VISIBLE);
                        }
                    } else if (response.code.equals("1701")) {//未绑定车，清空保存的车牌
                        mgr.putString(UniqueKey.PLATE, "");
                        isBind = false;
                        rela_bind.setVisibility(View.VISIBLE);
                        iv_car.setVisibility(View.GONE);
                        tv_content.setText("绑定车辆查看更多运单");
                        tv_bindVehicle.setVisibility(View.VISIBLE);
                    } else if (response.code.equals("1101")) {//失效回到登录页
                        // Codes 1101 and 1103 both show the server's message and call exit when
                        // the button is pressed; any other code only shows the message and leaves
                        // the banner as it was.
                        DialogUtil.inform(mContext, "账号过期", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                    } else if (response.code.equals("1103")) {//下线通知
                        DialogUtil.inform(mContext, "下线通知", response.errmsg, "返回登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        });
                    } else {
                        DialogUtil.inform(mContext, response.errmsg);
                    }
                } catch (Exception e) {
                    // A parse failure or a missing field, such as a null data object, lands here
                    // and hides the banner entirely.
                    e.printStackTrace();
                    rela_bind.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                // A failed request also hides the banner, so no binding state is shown when the
                // server can't be reached.
                rela_bind.setVisibility(View.GONE);
            }
        });
    }



    /**
     * 刷新消息列表
     */

    // 开始刷新数据
    public void refreshData(){
        // Clears first so the list is rebuilt from scratch instead of appended to.
        adapter.clear();
        List<MessageResponse.Item> finalList = null;
        try {
            // Reads every stored message ordered by the time column, newest first.
            List<MsgBean> mbList = DataSupport.order("time desc").find(MsgBean.class);
            // Created inside the try: if the query throws, null reaches onPageLoaded; otherwise at
            // least an empty list does.
            finalList = new ArrayList<>();

            if (mbList != null && mbList.size() > 0) {
                for (MsgBean bean : mbList) {
                    MessageResponse.Item item = new MessageResponse.Item();
                    item.title = bean.getTitle();
                    item.trans_number = bean.getWaybillNo();
                    item.content = bean.getContent();
                    // Stored time is in seconds; multiplying by 1000L yields milliseconds in long
                    // arithmetic, e.g. 1500000000 becomes 1500000000000.
                    item.datetime = sdf.format(new Date(bean.getTime() * 1000L));
                    item.isRead = bean.getIsRead();
                    item.type = bean.getType();
                    // The database id travels with the item so onItemClick can update the same
                    // row.
                    item.id = bean.getId();
                    finalList.add(item);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            toast("数据库读取错误");
        }
        // Passes the list, or null after a database failure, to the base class's page handling.
        onPageLoaded(finalList); // 刷新列表
        sendMsgCountBroadcast(); // 发送广播
    }



    private void sendMsgCountBroadcast() {
        // 发送查询未读消息数的广播
        // 数据库中获取消息数量
        List<MsgBean> mbList = DataSupport.where("isRead = ?", "0").find(MsgBean.class);
        msg_count = "" + mbList.size();
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION);
        intent.putExtra("msg_count", msg_count);
        // Sent as a normal broadcast to any receiver registered for BROADCAST_ACTION.
        sendBroadcast(intent);
    }

    //----消息监听----
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The first test holds for every action except ACTION_REFRESH, so the outcome hinges
            // on the action being MESSAGE_RECEIVED_ACTION, the one the filter admits.
            if (!ACTION_REFRESH.equals(intent.getAction())
                    && MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                pullToRefresh();
            }
        }
    }




}
