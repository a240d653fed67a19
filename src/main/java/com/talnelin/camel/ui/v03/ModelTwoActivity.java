/*
 * Lets the user report one of six waybill events (weather, traffic control, overload check,
 * vehicle fault, goods problem or fees) with one photo, and posts the report to the same reports
 * endpoint. initPages maps the type extra to a title, field labels and a report code. For the fee
 * type it replaces the event row with two fee inputs. For the other types, tapping the event row
 * opens a fixed list, and the label picked there becomes the report content. popOption chooses
 * camera or gallery, onActivityResult passes the path to ProcessImg0, and ProcessImg0 stores the
 * compressed file in imgPath0 for summit to upload together with the fields.
 */
package com.talnelin.camel.ui.v03;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.talnelin.camel.util.FileUtils;
import com.talnelin.camel.util.ImagesUtils;

import java.io.File;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 存在模块1,2，3区别：界面标题，上传data参数
 *
 */
@ContentView(R.layout.activity_model2)
public class ModelTwoActivity extends BaseActivity {
	protected static final int CODE_PICK_IMG = 1;
	protected static final int CODE_TAKE_PHOTO = 2;
	
	//上传时所需的参数2100天气,2200交通管制,2300查车,2500车辆故障,2600货物问题,2700费用
	public static final String TAG = ModelTwoActivity.class.getSimpleName();
	
	/**
	 * initPages, showChooseView and summit compare the type extra with these exact string values,
	 * so launchers must pass the constants themselves.
	 */
	public static final String TYPE_WEATHER = "TYPE_WEATHER";//异常天气
	public static final String TYPE_TRAFFIC_CONTROL = "TYPE_TRAFFIC_CONTRAL";//交通管制
	public static final String TYPE_OVERLOAD = "TYPE_OVERLAOD";//查超
	public static final String TYPE_VEHICLE_PROBLEM = "TYPE_VEHICLE_PROBLEM";//车辆故障
	public static final String TYPE_GOODS_PROBLEM = "TYPE_GOODS_PROBLEM";// 货物问题
	public static final String TYPE_FEE = "TYPE_FEE";
	

	/**
	 * summit and showChooseView compare type directly, so both depend on the value initPages read
	 * from the extras.
	 */
	private String type = "";
	private String trans_no = "";
	private String lon = "";
	private String lat  = "";
	private String address = "";
	/**
	 * Stays empty when type matches none of the six constants.
	 */
	private String report_type = "";//上传事件参数

	@ViewInject(R.id.title)
	private TextView title;//提交界面标题
	@ViewInject(R.id.tv_title)
	private TextView tv_title;//提交内容标题
	@ViewInject(R.id.tv_content)
	private TextView tv_content;
	@ViewInject(R.id.img)
	private ImageView img;//上传拍照图片
	@ViewInject(R.id.et_roadfee)
	private EditText et_roadfee;//路桥费
	@ViewInject(R.id.et_oilfee)
	private EditText et_oilfee;//油卡费
	/**
	 * rela_event is the clickable row that opens showChooseView. linear_fee holds the two fee
	 * inputs; initPages shows it, and hides rela_event, only for TYPE_FEE.
	 */
	@ViewInject(R.id.rela_event)
	private RelativeLayout rela_event;
	@ViewInject(R.id.linear_fee)
	private LinearLayout linear_fee;
	

	private String imgPath0 = null;//图片地址
	private String takePath = null;//拍照目标地址
	/**
	 * Only ever 0 in this class, so takePhoto always takes its single case.
	 */
	private int picIndex = 0;//图片索引标识
	
	public int PICK_TAKE_PHOTO = 1;
	
	/**
	 * This field is shared with the showChooseView click listener, which indexes it with the
	 * tapped position. popOption uses its own local array of the same name instead of this field.
	 */
	CharSequence[] OPTIONS = null;

	@Override
	protected void initPages() {
		type = getIntent().getStringExtra("type");
		trans_no = getIntent().getStringExtra("trans_no");
		lon = getIntent().getStringExtra("lon");
		lat = getIntent().getStringExtra("lat");
		address = getIntent().getStringExtra("address");
		//界面初始化
		if(type != null){
			if(type.equals(TYPE_WEATHER)){
				title.setText("异常天气");
				report_type = "2100";
			}else if(type.equals(TYPE_TRAFFIC_CONTROL)){
				title.setText("交通管制");
				tv_title.setText("管制状态");
				tv_content.setHint("请选择管制状态");
				report_type = "2200";
			}else if(type.equals(TYPE_OVERLOAD)){
				title.setText("查超");
				tv_title.setText("查车类型");
				tv_content.setHint("请选择查车类型");
				report_type = "2300";
			}else if(type.equals(TYPE_VEHICLE_PROBLEM)){
				title.setText("车辆故障");
				tv_title.setText("车辆故障");
				tv_content.setHint("请选择故障原因");
				report_type = "2500";
			}else if(type.equals(TYPE_GOODS_PROBLEM)){
				title.setText("货物问题");
				tv_title.setText("货物问题");
				tv_content.setHint("请选择货物具体问题");
				report_type = "2600";
			}else if(type.equals(TYPE_FEE)){
				title.setText("费用");
				linear_fee.setVisibility(View.VISIBLE);
				rela_event.setVisibility(View.GONE);
				report_type = "2700";
			}
		}
	}
	
	/**
	 * 弹出相应的响应
	 */
	protected void popOption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CharSequence[] OPTIONS = { "拍照", "相册", "取消" };

		builder.setItems(OPTIONS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// 检查手机内存
					if (!FileUtils.externalMemoryAvailable()
							&& FileUtils.getAvailableInternalMemorySize() / 1048576L < 20) {
						Log.d(TAG, "拍照时手机内存不足20M");
						toastCenter("手机内存不足不能拍照");
						break;
					}

					takePhoto();
					break;
				case 1:
					pickAPicture();
					break;
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 拍照
	 */
	protected void takePhoto() {
		switch (picIndex) {

		case 0:// 图片1
			// The photo path is saved before the camera starts, since the camera result returns no
			// path; it is kept apart from imgPath0, so a cancelled camera keeps the earlier photo.
			takePath = ImagesUtils.takePhoto(this, null, CODE_TAKE_PHOTO);
			break;
		}
	}

	private void pickAPicture() {
		ImagesUtils.pickAPicture(this, null, CODE_PICK_IMG);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results match neither branch and leave imgPath0 unchanged. A gallery
		// pick is first resolved from its Uri to a file path, while a camera result reuses
		// takePath.
		if (CODE_PICK_IMG == requestCode && Activity.RESULT_OK == resultCode) {
			Uri selectedImageUri = data.getData();
			String path = ImagesUtils.getRealPathFromURI(this, selectedImageUri);
			PICK_TAKE_PHOTO = 1;
			new ProcessImg0().execute(path);
		} else if (CODE_TAKE_PHOTO == requestCode && Activity.RESULT_OK == resultCode) {
			PICK_TAKE_PHOTO = 2;
			new ProcessImg0().execute(takePath);
		}
	}
	
	
	private void showChooseView(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Each event type has its own fixed list. TYPE_FEE has no list, but initPages hides its
		// event row, so no click can open this dialog for it.
		if(type.equals(TYPE_WEATHER)){
			OPTIONS = new CharSequence[] {"大雨", "大雾", "大雪","狂风", "滑坡", "结冰"};
		}else if(type.equals(TYPE_TRAFFIC_CONTROL)){
			OPTIONS = new CharSequence[] {"道路施工", "道路中断"};
		}else if(type.equals(TYPE_OVERLOAD)){
			OPTIONS = new CharSequence[] {"交警查车", "路政查车"};
		}else if(type.equals(TYPE_VEHICLE_PROBLEM)){
			OPTIONS = new CharSequence[] {"交通事故", "车辆故障"};
		}else if(type.equals(TYPE_GOODS_PROBLEM)){
			OPTIONS = new CharSequence[] {"破损件", "缺失件","包装问题"};
		}
		
		
		builder.setItems(OPTIONS,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				// The chosen label itself, not its index, is what summit later sends as content.
				tv_content.setText(OPTIONS[which]);
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void summit(){
		
		// For fees, at least one of the two amounts is required. Oil "50" with road empty passes,
		// while both empty stops here. The amounts are sent as the typed text, with no check that
		// they are numbers.
		if(type.equals(TYPE_FEE)){
			String oilFee = et_oilfee.getText().toString().trim();
			String lqf = et_roadfee.getText().toString().trim();
			if(TextUtils.isEmpty(oilFee)&&TextUtils.isEmpty(lqf)){
				toastCenter("请输入费用");
				
				return;
			}
		}
		
		// Only the image is required here, as a readable file (a photo gone by now is asked for
		// again); the selected event text is sent even when nothing was chosen.
		if(imgPath0 == null || !new File(imgPath0).canRead()){
			toastCenter("请拍照或选择照片");
		}else{
			RequestParams params = new RequestParams();
			// The image file was checked readable above, so the params are filled completely.
			try {
				params.put("token", mgr.getVal(UniqueKey.TOKEN));
				params.put("trans_number", trans_no);//运单号
				// No selection is required: if nothing was picked, content is whatever text
				// tv_content currently holds. For TYPE_FEE the row that sets it is hidden.
				params.put("content", tv_content.getText().toString());//描述内容
				params.put("lon", lon);//经度
				params.put("lat", lat);//纬度
				params.put("address", address);//地址
				// jyf carries the oil-card fee and lqf the road-and-bridge fee, both trimmed, and
				// either may be empty.
				params.put("jyf", et_oilfee.getText().toString().trim());
				params.put("lqf", et_roadfee.getText().toString().trim());
				
				params.put("file", new File(imgPath0));//上传图片
				params.put("report_type", report_type);//上传事件类型
			} catch (Exception e) {
				e.printStackTrace();
			}
			ApiCaller.call(mContext, "v1/reports/id", params, true, true, true, new ApiCaller.AHandler(mContext,true,null,null) {
				
				protected void onOk(String data) {
					super.onOk(data);
					try {
						SimpleResponse response = JSON.parseObject(data, SimpleResponse.class);
						// Code "1000" means success, and the confirmation button leaves the screen
						// through onBackPressed. Other codes are shown as messages from
						// Constant.getResult, and a parse failure is only logged.
						if(response.code.equals("1000")){
							DialogUtil.inform(ModelTwoActivity.this.mContext, "提交成功！", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									onBackPressed();
								}
							});
						}else{
							DialogUtil.inform(ModelTwoActivity.this.mContext, new Constant().getResult(response.code));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			});
			
		}
	}
	
	// xUtils3注解
	@Event(value = { R.id.btn_summit, R.id.back, R.id.img, R.id.rela_event })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_summit:
			summit();
			break;
		case R.id.back:
			onBackPressed();
			break;
		case R.id.img:// 添加图片事件
			popOption();
			break;
		// The event row is an extra click target here, and the list it opens depends on type.
		case R.id.rela_event:
			showChooseView();
			break;
		}
	}

	// ..一张缩略图
	private class ProcessImg0 extends AsyncTask<String, Void, String> {
		ProgressDialog dlg;

		@Override
		protected void onPreExecute() {
			dlg = new ProgressDialog(mContext);
			dlg.setMessage("正在压缩图片");
			dlg.show();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected String doInBackground(String... params) {
			String path = params[0];
			// The size limit comes from the PHOTO_SIZE setting, with "200" used when none is
			// stored. The path returned is that of the compressed copy.
			return ImagesUtils.resizeAndCompress(path, null,
					Integer.parseInt(mgr.getVal(UniqueKey.PHOTO_SIZE, "200")));
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.dismiss();

			// The compressed path replaces imgPath0 even when it is null or empty, so summit will
			// then ask for a photo again.
			imgPath0 = result;
			// 将此地址显示出来
			Bitmap bmp = BitmapFactory.decodeFile(imgPath0);
			img.setImageBitmap(bmp);
			
			if (TextUtils.isEmpty(imgPath0)) {
				
			} else {

			}
		}
	}

}
