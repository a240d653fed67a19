/*
 * Lets the user report a traffic jam or a temporary dispatch for a waybill, with a text
 * description and one photo, and posts the report to the reports endpoint. initPages reads the
 * waybill number, coordinates, address and type from the launching Intent, then sets the title and
 * the server event code. Tapping the image opens a camera-or-gallery choice. onActivityResult
 * hands the resulting path to ProcessImg0, which compresses it off the UI thread and stores the
 * compressed file in imgPath0. summit checks the description and that file, then uploads
 * everything and reacts to the server's result code.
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
 * 存在模块1,2，3区别1：界面标题，上传data参数 
 *
 */
@ContentView(R.layout.activity_model1)
public class ModelOneActivity extends BaseActivity {
	
	/**
	 * Request codes passed when the camera or gallery is launched and matched again in
	 * onActivityResult; they must stay distinct so the two kinds of result can be told apart.
	 */
	protected static final int CODE_PICK_IMG = 1;
	protected static final int CODE_TAKE_PHOTO = 2;
	
	//上传时所需的参数2000堵车，2400临时调度
	public static final String TYPE_TRAFFIC_JAM = "TYPE_TRAFFIC_JAM";//堵车
	public static final String TYPE_DISPATCH = "TYPE_DISPATCH";//临时调度
	public static final String TAG = ModelOneActivity.class.getSimpleName();
	
	/**
	 * Filled from the Intent extras in initPages. getStringExtra gives null for an extra that was
	 * not sent, and these values go into the upload exactly as read.
	 */
	private String type = "";
	private String trans_no = "";
	private String lon = "";
	private String lat  = "";
	private String address = "";
	/**
	 * Server event code chosen from type: 2000 for TYPE_TRAFFIC_JAM and 2400 for TYPE_DISPATCH.
	 * Any other type, or a null one, leaves it empty and keeps the layout's title.
	 */
	private String report_type = "";//上传事件参数
	
	@ViewInject(R.id.title)
	private TextView title;//提交界面标题
	
	@ViewInject(R.id.et_input)
	private EditText et_input;//事件内容描述
	
	@ViewInject(R.id.img)
	private ImageView img;//上传拍照图片

	/**
	 * Only ever 0 in this class, so takePhoto always takes its single case.
	 */
	private int picIndex = 0;//图片索引标识

	/**
	 * imgPath0 is the compressed image that summit uploads, and only ProcessImg0 sets it. takePath
	 * is the raw camera target, which is handed to ProcessImg0 only when the camera reports
	 * success.
	 */
	private String imgPath0 = null;//图片地址
	private String takePath = null;//拍照目标地址
	
	@Override
	protected void initPages() {
		type = getIntent().getStringExtra("type");
		trans_no = getIntent().getStringExtra("trans_no");
		lon = getIntent().getStringExtra("lon");
		lat = getIntent().getStringExtra("lat");
		address = getIntent().getStringExtra("address");
		//界面初始化
		if(type != null){
			if(type.equals(TYPE_TRAFFIC_JAM)){
				title.setText("堵车");
				report_type = "2000";
			}else if(type.equals(TYPE_DISPATCH)){
				title.setText("临时调度");
				report_type = "2400";
			}
		}
	}
	
	
	/**
	 * Submission needs both a non-blank description and a readable image file; a photo missing or
	 * unreadable by now (e.g. its temp file cleared) is asked for again and nothing is sent.
	 */
	private void summit(){
		String content = et_input.getText().toString().trim();
		
		if(TextUtils.isEmpty(content)){
			toastCenter("请输入描述内容");
		}
		else if(imgPath0 == null || !new File(imgPath0).canRead()){
			toastCenter("请拍照或选择照片");
		}
		else{
			RequestParams params = new RequestParams();
			// The image file was checked readable above, so the params are filled completely.
			try {
				params.put("token", mgr.getVal(UniqueKey.TOKEN));
				params.put("trans_number", trans_no);//运单号
				params.put("content", content);//描述内容
				params.put("lon", lon);//经度
				params.put("lat", lat);//纬度
				params.put("address", address);//地址
				// These two report types carry no fees, so the fee fields jyf and lqf are sent
				// empty.
				params.put("jyf","");
				params.put("lqf","");
				
				params.put("file", new File(imgPath0));//上传图片
				params.put("report_type", report_type);//上传事件类型
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The upload runs asynchronously, so summit returns at once and the server's reply
			// arrives later in onOk.
			ApiCaller.call(mContext, "v1/reports/id", params, true, true, true, new ApiCaller.AHandler(mContext,true,null,null) {
				
				protected void onOk(String data) {
					super.onOk(data);
					try {
						SimpleResponse response = JSON.parseObject(data, SimpleResponse.class);
						// Code "1000" means success: the confirmation dialog's button closes this
						// screen through onBackPressed. Any other code is turned into a message by
						// Constant.getResult. A reply that fails to parse is only logged, so the
						// user sees nothing from this handler.
						if(response.code.equals("1000")){
							DialogUtil.inform(ModelOneActivity.this.mContext, "提交成功！", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									onBackPressed();
								}
							});
						}else{
							DialogUtil.inform(ModelOneActivity.this.mContext, new Constant().getResult(response.code));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			});
			
		}
			
	}
	
	
	/**
	 * 弹出相应的响应
	 */
	protected void popOption(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final CharSequence[] OPTIONS = {"拍照", "相册", "取消"};
		
		builder.setItems(OPTIONS,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				switch(which){
				case 0:
					//检查手机内存
					if(!FileUtils.externalMemoryAvailable()
							&& FileUtils.getAvailableInternalMemorySize()/1048576L < 20){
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
		case 0://图片1
			// The target path is stored before the camera opens, because the camera result carries
			// no path; it is kept apart from imgPath0, so a cancelled camera keeps the earlier photo.
			takePath = ImagesUtils.takePhoto(this, null, CODE_TAKE_PHOTO);
			break;
		}
	}
	
	public int PICK_TAKE_PHOTO = 1;
	
	private void pickAPicture() {
		ImagesUtils.pickAPicture(this, null, CODE_PICK_IMG);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than RESULT_OK, such as a cancelled camera or gallery, matches neither
		// branch, so imgPath0 keeps its earlier image. A gallery Uri is turned into a file path
		// before compression, while a camera result uses the takePath stored by takePhoto.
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
	
// xUtils3注解
	@Event({R.id.btn_summit,R.id.back,R.id.img})
	private void onClick(View v){
		switch (v.getId()) {
		case R.id.btn_summit:
			summit();
			break;
		case R.id.back:
			onBackPressed();
			break;
		case R.id.img://添加图片事件
			popOption();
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
			// The target size comes from the PHOTO_SIZE setting and defaults to 200 when none is
			// stored. The returned path points to the compressed copy, not to the original file.
			return ImagesUtils.resizeAndCompress(path, null,
					Integer.parseInt(mgr.getVal(UniqueKey.PHOTO_SIZE, "200")));
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.dismiss();

			// imgPath0 is replaced even when compression yields no path (null or empty); summit
			// then treats the image as missing and asks for a photo again.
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
