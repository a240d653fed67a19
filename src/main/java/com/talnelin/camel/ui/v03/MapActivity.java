/*
 * Shows one location, given as the string extras lat and lon, as a marker on a Baidu map centred
 * on it at zoom 16; tapping the marker shows the address extra as a toast. The submit button
 * starts Baidu Map navigation from the device's current location, read from the application, to
 * that marker. onResume, onPause and onDestroy pass the activity lifecycle on to the MapView.
 */
package com.talnelin.camel.ui.v03;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.talnelin.camel.R;
import com.talnelin.camel.ui.common.CamelApplication;

import java.io.File;

import org.xutils.view.annotation.Event;
import org.xutils.x;

public class MapActivity extends Activity {
    public static final String TAG = MapActivity.class.getSimpleName();
    MapView mMapView = null;
    BaiduMap mBaiduMap = null;
    Intent i;
    String address;
    private TextView title;
    CamelApplication app;
    double start_lat;
    double start_lon;
    double lat1,lon1;
    private TextView btn_summit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //在使用SDK各组件之前初始化context信息，传入ApplicationContext
        //注意该方法要再setContentView方法之前实现
        SDKInitializer.initialize(getApplicationContext());
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_map);
        // Registers the @Event handler below for the back and submit buttons.
        x.view().inject(this);
        title= (TextView) findViewById(R.id.title);
        title.setText("查看地图");
        btn_summit= (TextView) findViewById(R.id.btn_summit);
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // The application holds the current location used as the navigation start.
        app =(CamelApplication)getApplicationContext();
            showMarker();


    }

    private void showMarker() {
        String slon=getIntent().getStringExtra("lon");
        String slat=getIntent().getStringExtra("lat");
        address=getIntent().getStringExtra("address");
        // Longitude is checked first, so with both missing only the longitude toast appears; in
        // either case no marker is added and lat1, lon1 stay 0.
        if (TextUtils.isEmpty(slon)){
            Toast.makeText(this, "经度为空", Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(slat)){
            Toast.makeText(this, "维度为空", Toast.LENGTH_SHORT).show();
        }else {
            // Both extras must be decimal strings that Double.parseDouble accepts.
            lon1=  Double.parseDouble(slon);
            lat1 = Double.parseDouble(slat);

        getIntent().getStringExtra("type");

            // LatLng takes latitude first, then longitude.
            LatLng point = new LatLng(lat1,lon1);

            //构建Marker图标
            BitmapDescriptor bitmap = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_gcoding);
            //构建MarkerOption，用于在地图上添加Marker
            OverlayOptions option = new MarkerOptions()
                    .position(point)
                    .icon(bitmap);
            //在地图上添加Marker，并显示
            mBaiduMap.addOverlay(option);

            MapStatus mMapStatus = new MapStatus.Builder()
                    .target(point)
                    .zoom(16)
                    .build();

            //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            //改变地图状态
            mBaiduMap.setMapStatus(mMapStatusUpdate);

            // Set only when a marker was added; the toast shows the address read from the intent
            // above.
            mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(final Marker marker) {
                    Toast.makeText(MapActivity.this, address, Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

        }
    }

    private boolean isInstallByread(String packageName) {
        return new File("/data/data/" + packageName).exists();
    }


    @Event(value = {R.id.back,R.id.btn_summit})

    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_summit:
                // Without coordinates no marker was set (lat1, lon1 stay 0): there is no destination.
                if (lat1 == 0 && lon1 == 0) {
                    Toast.makeText(MapActivity.this, "未获取到目的地位置", Toast.LENGTH_SHORT).show();
                    break;
                }


                try {
                    // The application keeps the location as strings scaled by one million, so a
                    // stored 116404000 becomes 116.404. A missing or non-numeric value throws here
                    // and lands in the catch below.
                    start_lat=  Double.parseDouble(app.getLoc_lat())/1000000;
                    start_lon= Double.parseDouble(app.getLoc_lon())/1000000;
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(MapActivity.this,
                            "未获取到当前位置,请点击重试",
                            Toast.LENGTH_SHORT).show();
                    // Requests a fresh location so a later tap can succeed; this tap ends here.
                    if(null!=app){
                        app.queryRealtimeLoc();
                    }
                    break;
                }


                try {
                    // The start is the device's position; the end is the marker from the intent.
                    LatLng pt1 = new LatLng(start_lat,start_lon);
                    LatLng pt2 = new LatLng(lat1, lon1);
                    NaviParaOption para = new NaviParaOption()

                            .startPoint(pt1).endPoint(pt2);
                    // Hands off to the Baidu Map app; the exception below covers a device where
                    // that app cannot start navigation, and the user is asked to install it.
                    BaiduMapNavigation.openBaiduMapNavi(para, this);
                } catch (BaiduMapAppNotSupportNaviException e) {
                    e.printStackTrace();
                    Toast.makeText(MapActivity.this, "请安装百度地图", Toast.LENGTH_SHORT).show();
                }

                break;
            // Last case, so running off the end of the switch needs no break.
            case R.id.back:
                this.onBackPressed();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors while tearing down the map are printed and not rethrown, so onDestroy still
        // completes.
        try{
            mMapView.onDestroy();
        }catch (Exception e){
            e.printStackTrace();
        }



    }
    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
    }
}
