/*
 * Shows one waybill's details and lets the user step it through its statuses. initPages reads the
 * waybill number from the launching intent and calls loadData. On a "1000" reply, paint fills the
 * views and stores the status, status time, coordinates, fee and bill list in fields. The click
 * handler reads those fields to open the event, map and goods screens, or to submit the next
 * status through summitStatusChange. After a successful submit the user confirms a dialog and the
 * screen reloads, so each change repaints from fresh server data.
 */
package com.talnelin.camel.ui.v03;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.talnelin.camel.R;
import com.talnelin.camel.bean.SimpleResponse;
import com.talnelin.camel.constant.Constant;
import com.talnelin.camel.logic.ApiCaller;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.DialogUtil;
import com.talnelin.camel.util.MapUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 运单详情
 */
@ContentView(R.layout.activity_waybill_detail)
public class WaybillDetail extends BaseActivity{
    /**
     * Used as the log tag for the raw response bodies logged in both request callbacks.
     */
    public static final String TAG = WaybillDetail.class.getSimpleName();

    @ViewInject(R.id.title)
    private TextView title;

    @ViewInject(R.id.bottom)
    private LinearLayout bottom;
    @ViewInject(R.id.btn_left)
    private TextView btn_left;
    @ViewInject(R.id.btn_right)
    private TextView btn_right;
    @ViewInject(R.id.linear_goods_list)
    private LinearLayout linear_goods_list;
    @ViewInject(R.id.linear_protocol)
    private LinearLayout linear_protocol;

   @ViewInject(R.id.iv_status)
   private ImageView iv_status;
    @ViewInject(R.id.tv_waybillno)
    private TextView tv_waybillno;
    @ViewInject(R.id.tv_dispatch_time)
    private TextView tv_dispatch_time;
    @ViewInject(R.id.tv_event_count)
    private TextView tv_event_count;

    @ViewInject(R.id.tv_title_from)
    private TextView tv_title_from;
    @ViewInject(R.id.tv_from_city)
    private TextView tv_from_city;
    @ViewInject(R.id.tv_from_address)
    private TextView tv_from_address;
    @ViewInject(R.id.tv_from_time)
    private TextView tv_from_time;

    @ViewInject(R.id.tv_title_to)
    private TextView tv_title_to;
    @ViewInject(R.id.tv_to_city)
    private TextView tv_to_city;
    @ViewInject(R.id.tv_to_address)
    private TextView tv_to_address;
    @ViewInject(R.id.tv_to_time)
    private TextView tv_to_time;

    @ViewInject(R.id.tv_remark)
    private TextView tv_remark;
    @ViewInject(R.id.tv_huozhu)
    private TextView tv_huozhu;


    /**
     * Starts empty and is replaced in initPages. It is sent with every request and passed on to
     * the event and exception screens.
     */
    private String trans_no = "";
    /**
     * Starts empty, so both bottom buttons match no branch in onClick until the first successful
     * load sets it in paint.
     */
    private String mStatus = "";
    /**
     * Set in paint from the reply and handed to the goods list screen under "fee". It is null
     * until a load succeeds.
     */
    private String totalFee;
    /**
     * The bill list from the last reply, passed whole to the goods list screen under "list".
     */
    private List<Response.Data.Bills> mList = null;

    @Override
    public void initPages() {
        title.setText("运单详情");

       // Must be read before loadData, because the request sends it as trans_number;
       // getStringExtra returns null if the extra is absent.
       trans_no = getIntent().getStringExtra(TRANS_NO);
        loadData();
    }

    @Override
    public String getName() {
        return WaybillDetail.class.getSimpleName();
    }


    /**
     * Intent extra key used both to receive the waybill number here and to pass it to
     * WaybillEventActivity.
     */
    public static final String TRANS_NO = "TRANS_NO";


    /**
     * 加载数据
     */
    private void loadData() {
        RequestParams params = new RequestParams();
        // The session token comes from the shared key store held by the base activity.
        params.put("token", mgr.getVal(UniqueKey.TOKEN));
        params.put("trans_number",trans_no);

        ApiCaller.call(mContext, "v1/transports/id", params, false, true, true, new ApiCaller.AHandler(mContext, true, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                // Logs the whole raw body at error level on every successful call.
                Log.e(TAG, data);
                try {
                    Response response = JSON.parseObject(data, Response.class);
                    // Only code "1000" paints the screen; any other code is turned into a message
                    // by Constant.getResult and shown in a dialog.
                    if (response.code.equals("1000")) {
                        paint(response);
                    } else {
                        DialogUtil.inform(mContext, new Constant().getResult(response.code));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toastCenter("数据解析失败");
                }
            }
        });
    }

    /**
     * Copies the reply into the views and into the fields that the click handlers and
     * summitStatusChange read later. Because of that, a status button only works after this has
     * run once.
     */
    private void paint(Response response){
        from_lat = response.data.at_location.lat;
        from_lon = response.data.at_location.lon;
        to_lat = response.data.to_location.lat;
        to_lon = response.data.to_location.lon;

        mStatus = response.data.status;

        tv_waybillno.setText("运单号：" + response.data.trans_number);

        // Kept so the next status change can send it back as pre_status_time.
        status_time = response.data.status_time;
        tv_dispatch_time.setText("派车时间：" + response.data.status_time);
        // Sets the status badge. The bottom bar is adjusted separately at the end of this method.
        changeStatus(response.data.status);

        // Example: a reporting_total_count of "3" shows as "3条".
        tv_event_count.setText(response.data.reporting_total_count + "条");


        // The header titles and the city lines both show the location name.
        tv_title_from.setText(response.data.at_location.name);
        tv_title_to.setText(response.data.to_location.name);

        tv_from_city.setText(response.data.at_location.name);
        tv_from_address.setText(response.data.at_location.address);
        tv_from_time.setText(response.data.start_time);

        tv_to_city.setText(response.data.to_location.name);
        tv_to_address.setText(response.data.to_location.address);
        tv_to_time.setText(response.data.end_time);

        // Joins truck weight, length and type. Example: weight "10", length "9.6", type "X" gives
        // "10吨，9.6米，X".
        tv_remark.setText(response.data.truck.weight+"吨，"+response.data.truck.length + "米，"+ response.data.truck.type);
        totalFee = response.data.driver_freight;
        mList = response.data.bills;
        // Runs last, after mStatus is set, so the bottom bar and the click handler agree on the
        // same status.
        changeBottomStatus(response.data.status);
    }
    /**
     * Only adjusts the bottom bar for known statuses; "200" and any unknown code leave the layout
     * defaults, so both buttons keep their original text and visibility. A reload in the same
     * screen keeps what an earlier status hid, so 500 shows the left button again.
     */
    private void changeBottomStatus(String status){
        if (!status.equals("200")){
            if (status.equals("201")){
                btn_left.setVisibility(View.GONE);
                btn_right.setText("装车签到");
            }else if (status.equals("300")){
                btn_left.setVisibility(View.GONE);
                btn_right.setText("等待装车");
                // The waiting statuses 300, 301 and 501 get the disabled-looking background and
                // text colour; onClick also does nothing for them on the right button.
                btn_right.setBackgroundResource(R.drawable.bg_orange_disable_radius);
                btn_right.setTextColor(Color.parseColor("#b4ac2b"));
            }else if (status.equals("301")){
                btn_left.setVisibility(View.GONE);
                btn_right.setText("等待货主通知发车");
                btn_right.setBackgroundResource(R.drawable.bg_orange_disable_radius);
                btn_right.setTextColor(Color.parseColor("#b4ac2b"));
                // The goods list row is only ever made visible here, from 301 onward, and is never
                // hidden again.
                linear_goods_list.setVisibility(View.VISIBLE);
            }else if (status.equals("400")){
                btn_left.setVisibility(View.GONE);
                btn_right.setText("确认发车");
                // The protocol row appears from status 400 onward and, like the goods list, is
                // never hidden again.
                linear_protocol.setVisibility(View.VISIBLE);
                linear_goods_list.setVisibility(View.VISIBLE);

            }else if (status.equals("500")){
                btn_left.setVisibility(View.VISIBLE);
                btn_left.setText("异常上报");
                btn_left.setBackgroundResource(R.drawable.bg_orange_radius);
                btn_right.setText("送达签到");
                btn_right.setTextColor(Color.parseColor("#444444"));
                btn_right.setBackgroundResource(R.drawable.bg_orange_radius);
                linear_protocol.setVisibility(View.VISIBLE);
                linear_goods_list.setVisibility(View.VISIBLE);

            }else if (status.equals("501")){
                btn_left.setVisibility(View.GONE);
                btn_right.setText("等待卸车");
                btn_right.setBackgroundResource(R.drawable.bg_orange_disable_radius);
                btn_right.setTextColor(Color.parseColor("#b4ac2b"));
                linear_protocol.setVisibility(View.VISIBLE);
                linear_goods_list.setVisibility(View.VISIBLE);
            }else if (status.equals("502")){
                // At 502 the whole bottom bar is hidden, so neither button can be clicked.
                bottom.setVisibility(View.GONE);
                linear_protocol.setVisibility(View.VISIBLE);
                linear_goods_list.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Maps each status to one of six badge images; 201/300 and 301/400 share a badge. An unknown
     * code keeps whatever image was set before.
     */
    private void changeStatus(String status){
        if (status.equals("200")){
            iv_status.setImageResource(R.drawable.lable_bg_status1);
        }else if (status.equals("201") || status.equals("300")){
            iv_status.setImageResource(R.drawable.lable_bg_status2);
        }else if (status.equals("301") || status.equals("400")){
            iv_status.setImageResource(R.drawable.lable_bg_status3);
        }else if (status.equals("500")){
            iv_status.setImageResource(R.drawable.lable_bg_status4);
        }else if (status.equals("501")){
            iv_status.setImageResource(R.drawable.lable_bg_status5);
        }else if (status.equals("502")){
            iv_status.setImageResource(R.drawable.lable_bg_status6);
        }
    }

    @Override
    protected void onStart() {
        // onStart runs each time the screen becomes visible, so the GPS prompt returns after
        // visiting settings if GPS is still off.
        super.onStart();
        if (!checkGPSSetting()){
            DialogUtil.inform(mContext, "请打开GPS提升定位准确度，方便您送货签到，现在开启？",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // This action string is the value of
                            // Settings.ACTION_LOCATION_SOURCE_SETTINGS. If no activity handles it,
                            // the same intent is retried with the general settings screen, and a
                            // second failure is ignored.
                            intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                            // NEW_TASK starts the settings screen in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            }catch (ActivityNotFoundException ex){
                                intent.setAction(Settings.ACTION_SETTINGS);
                                try{
                                    startActivity(intent);
                                }catch (Exception e){

                                }
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        // The negative button takes no action, so the screen continues without
                        // GPS.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    /**
     * Checks only the GPS provider; network location being on does not count.
     */
    private boolean checkGPSSetting(){
        android.location.LocationManager manager = (android.location.LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE) ;
        return manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    /**
     * Stored as strings from the reply and passed unchanged to MapActivity under "lon" and "lat".
     * They are null before the first load.
     */
    private String from_lat,from_lon,to_lat,to_lon;
    /**
     * Shared across the click cases; each case assigns a fresh intent before use.
     */
    Intent i = null;
    /**
     * title and tv_remark are bound here but have no case below, so clicks on them do nothing.
     */
    @Event({R.id.back,R.id.tv_remark,
            R.id.rela_waybill_event,R.id.title,
            R.id.from_map,R.id.to_map,
            R.id.rela_goods_list,
            R.id.btn_left,R.id.btn_right})
    private void onClick(View v){
        switch (v.getId()){
            case R.id.btn_left:
                // At 200 the left button keeps its layout text. After the user confirms, status
                // 202 is submitted.
                if (mStatus.equals("200")){
                    DialogUtil.inform(mContext, "确定不接这笔运单？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            summitStatusChange("202");
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }else if (mStatus.equals("500")){
                    // At 500 the left button is the exception-report button set by
                    // changeBottomStatus, and it opens the exception grid.
                    showExceptionDialog();
                }
                break;
            case R.id.btn_right:
                // The right button moves the status forward: 200→201, 201→300, 400→500, 500→501.
                // Each target is sent to the server and applied only after the reload.
                if (mStatus.equals("200")){
                    summitStatusChange("201");
                }else if (mStatus.equals("201")){
                    summitStatusChange("300");
                }else if (mStatus.equals("300") || mStatus.equals("301")  || mStatus.equals("501") ){

                }else if (mStatus.equals("400")){
                    summitStatusChange("500");
                }else if (mStatus.equals("500")){
                    summitStatusChange("501");
                }
                break;
            case R.id.rela_waybill_event:
                i = new Intent(mContext, WaybillEventActivity.class);
                i.putExtra(TRANS_NO,trans_no);
                startActivity(i);
                break;
            case R.id.from_map:
                i = new Intent(mContext, MapActivity.class);
                i.putExtra("lon",from_lon);
                i.putExtra("lat",from_lat);
                startActivity(i);
                break;
            case R.id.to_map:
                i = new Intent(mContext, MapActivity.class);
                i.putExtra("lon",to_lon);
                i.putExtra("lat",to_lat);
                startActivity(i);
                break;
            case R.id.rela_goods_list:
                i = new Intent(mContext, GoogsListActivity.class);
                i.putExtra("fee",totalFee);
                // Bills implements Serializable, so the list can travel as an intent extra.
                i.putExtra("list",(Serializable) mList);
                startActivity(i);
                break;
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    /**
     * These are rebuilt on every showExceptionDialog. The item listener reads dialog and gridView
     * from these fields, so they always refer to the most recently shown dialog.
     */
    Dialog dialog;
        View v;
        SimpleAdapter adapter;
        TextView tv_cancel;
        GridView gridView;

    /**
     * Closes the dialog, then picks the report screen from the tapped label. 堵车 and 临时调度 go to
     * ModelOneActivity and the other six go to ModelTwoActivity, each with its own type extra.
     */
    private class GridViewOnClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dialog.dismiss();
            // Reads the label under "itemText", the same key the adapter binds to
            // textView_ItemText. The comparisons below must match the labels in setGridViewDataSrc
            // exactly.
            String itemText = (String) ((Map<String,Object>) gridView.getAdapter().getItem(position)).get("itemText");
            Intent i = null;
            if ("堵车".equals(itemText)){
                i = new Intent(mContext,ModelOneActivity.class);
                i.putExtra("type", "TYPE_TRAFFIC_JAM");
            }else if ("异常天气".equals(itemText)){
                i = new Intent(mContext,ModelTwoActivity.class);
                i.putExtra("type", "TYPE_WEATHER");
            }else if ("交通管制".equals(itemText)){
                i = new Intent(mContext,ModelTwoActivity.class);
                i.putExtra("type", "TYPE_TRAFFIC_CONTRAL");
            }else if ("查超".equals(itemText)){
                i = new Intent(mContext,ModelTwoActivity.class);
                i.putExtra("type", "TYPE_OVERLAOD");
            }else if ("临时调度".equals(itemText)){
                i = new Intent(mContext,ModelOneActivity.class);
                i.putExtra("type", "TYPE_DISPATCH");
            }else if ("车辆故障".equals(itemText)){
                i = new Intent(mContext,ModelTwoActivity.class);
                i.putExtra("type", "TYPE_VEHICLE_PROBLEM");
            }else if ("货物问题".equals(itemText)){
                i = new Intent(mContext,ModelTwoActivity.class);
                i.putExtra("type",  "TYPE_GOODS_PROBLEM");
            }else if ("费用".equals(itemText)){
                i = new Intent(mContext,ModelTwoActivity.class);
                i.putExtra("type", "TYPE_FEE");
            }

            // The waybill number goes out under "trans_no" here, not the TRANS_NO key used for the
            // event screen.
            i.putExtra("trans_no",trans_no);
            startActivity(i);
        }
    }

    private void showExceptionDialog(){
        // Builds a new dialog and grid on every call instead of reusing the previous one.
        dialog = new Dialog(mContext, R.style.Dialog_Frame);
        v = getLayoutInflater().inflate(R.layout.choose_view, null);
        tv_cancel = (TextView)v.findViewById(R.id.tv_cancel);
        gridView = (GridView)v.findViewById(R.id.gridview);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ArrayList<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
        // The list is filled before the adapter is created, so the grid shows all entries when it
        // first appears.
        setGridViewDataSrc(lst);
        // Binds each map's "itemImage" to the item's image view and "itemText" to its label.
        adapter = new SimpleAdapter(mContext, lst, R.layout.layout_gridview_item,new String[]{"itemImage","itemText"},
                new int[]{R.id.imageView_ItemImage, R.id.textView_ItemText});
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new GridViewOnClickListener());
        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * Insertion order is grid order. The eight labels are matched as text in
     * GridViewOnClickListener, so renaming one means changing both places.
     */
    private void setGridViewDataSrc(ArrayList<Map<String, Object>> lst){
        lst.add(MapUtil.createMap("堵车", R.drawable.abnormal_btn_01));
        lst.add(MapUtil.createMap("异常天气", R.drawable.abnormal_btn_02));
        lst.add(MapUtil.createMap("交通管制", R.drawable.abnormal_btn_03));
        lst.add(MapUtil.createMap("查超", R.drawable.abnormal_btn_04));
        lst.add(MapUtil.createMap("临时调度", R.drawable.abnormal_btn_05));
        lst.add(MapUtil.createMap("车辆故障", R.drawable.abnormal_btn_06));
        lst.add(MapUtil.createMap("货物问题", R.drawable.abnormal_btn_07));
        lst.add(MapUtil.createMap("费用", R.drawable.abnormal_btn_08));
    }

    /**
     * 运单状态变更
     */
    private void summitStatusChange(String status) {
        RequestParams params = new RequestParams();
        // Sends the same token and waybill number as loadData, plus the user name and the target
        // status.
        params.put("token", mgr.getVal(UniqueKey.TOKEN));
        params.put("trans_number",trans_no);
        params.put("username",mgr.getVal(UniqueKey.APP_USER_NAME));
        params.put("status",status);
        // status_time from the last paint goes back as pre_status_time. Before any load it is
        // null.
        params.put("pre_status_time",status_time);
        ApiCaller.call(mContext, "v1/transports/status/id", params, true, true, true, new ApiCaller.AHandler(mContext, true, null, null) {
            @Override
            protected void onOk(String data) {
                super.onOk(data);
                Log.e(TAG, data);
                try {
                    SimpleResponse response = JSON.parseObject(data, SimpleResponse.class);
                    // On success the screen reloads only after the user taps OK in the
                    // confirmation dialog; that reload refreshes mStatus and status_time.
                    if (response.code.equals("1000")) {
                        DialogUtil.inform(mContext, "提交成功！", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadData();
                            }
                        });
                    } else {
                        DialogUtil.inform(mContext, new Constant().getResult(response.code));
                    }
                } catch (Exception e) {
                    // A parse failure here is only printed; unlike loadData, no toast is shown.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Written by paint and read by summitStatusChange.
     */
    private String status_time;

    /**
     * Parse target for the detail reply; fastjson fills these public fields by their JSON key
     * names. paint reads only a part of them: the status fields, locations, times, truck, fee,
     * report count and bills.
     */
    public static class Response{
        public String code;
        public String errmsg;
        public Data data;

        public static class Data{
            public String status;
            public String status_time;
            public String trans_number;
            public String plate;
            public AtNetwork at_location;
            public ToNetwork to_location;
            public String start_time;
            public String end_time;
            public String note;
            public String fk_to_location_id;
            public String fk_at_location_id;
            public String relay_location;
            public Truck truck;
            public String driver_freight;
            public String create_date;
            public String create_time;
            public String update_time;
            public String id;
            public String fk_driver_id;
            public String fk_operator_id;
            public String reporting_total_count;


            /**
             * Destination location; it has the same fields as AtNetwork but is a separate type.
             * Coordinates are kept as strings.
             */
            public static class ToNetwork{
                public String code;
                public String address;
                public String fk_province_code;
                public String fk_city_code;
                public String fk_area_code;
                public String id;
                public String lon;
                public String lat;
                public String name;
                public String road_address;
            }
            /**
             * Start location; its name, address and coordinates fill the start section and the
             * start map.
             */
            public static class AtNetwork{
                public String code;
                public String address;
                public String fk_province_code;
                public String fk_city_code;
                public String fk_area_code;
                public String id;
                public String lon;
                public String lat;
                public String name;
                public String road_address;
            }
            /**
             * Only weight, length and type are shown, joined into the remark line.
             */
            public static class Truck{
                public String id;
                public String plate;
                public String weight;
                public String length;
                public String type;
                public String volume;
            }
            public List<Bills> bills;
            /**
             * Serializable so the list can be put into the intent for the goods list screen.
             */
            public static class Bills implements Serializable {
                public String at_segment_type;
                public String to_segment_type;
                public String at_date;
                public String to_date;
                public String consignor_name;
                public String consignor_mobile;
                public String consignor_phone;
                public String consignee_name;
                public String consignee_mobile;
                public String consignee_phone;
                public String consignor_email;
                public String consignee_email;
                public String at_address;
                public String to_address;
                public String bill_number;
                public String receipt_number;
                public String delivery_type;
                public String is_receipt;
                public String receipt_count;
                public String df_account;
                public String yj_account;
                public String xf_account;
                public String hdf_account;
                public String dianf_account;
                public String cargo_total_weight;
                public String cargo_total_volumn;
                public String total_account;
                public String fk_trans_number;
                public String fk_at_address_id;
                public String fk_to_address_id;
                public String note;
                public String id;
                public String fk_operator_id;
                public String create_date;
                public String create_time;
                public String update_time;
            }
        }
    }
}
