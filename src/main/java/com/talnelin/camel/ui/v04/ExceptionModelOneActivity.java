/*
 * Each of the three image slots offers camera or gallery; the result is compressed on an AsyncTask
 * and its path is stored in paths at that slot. Submitting needs non-empty content, joins the
 * filled paths with ';' and saves an ExceptionBean with the app's current location and time. It
 * then writes the exception keys through mgr, starts GPSSpeedService unless the report is a
 * detour, and finishes. getContent, report_type and emptyTip are protected, so a subclass can
 * change what is checked and saved.
 */
package com.talnelin.camel.ui.v04;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnelin.camel.R;
import com.talnelin.camel.bean.ExceptionBean;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.service.GPSSpeedService;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.util.FileUtils;
import com.talnelin.camel.util.ImagesUtils;

import java.util.UUID;

import org.litepal.tablemanager.Connector;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Report form (jam, slow traffic, detour) that opens a running exception: a description and up
 * to three photos. It stores the exception keys and a local ExceptionBean row (end_time 0), which
 * ExceptionActivity, the draft box and the services read.
 */
@ContentView(R.layout.activity_exception_model)
public class ExceptionModelOneActivity extends BaseActivity {
    /**
     * The request codes tell gallery and camera results apart in onActivityResult.
     */
    protected static final int CODE_PICK_IMG = 1;
    protected static final int CODE_TAKE_PHOTO = 2;

    public static final String TYPE_TRAFFIC_JAM = "TYPE_TRAFFIC_JAM";//堵车 2000
    public static final String TYPE_SLOW = "TYPE_SLOW";//缓行 2800
    public static final String TYPE_ROUND = "TYPE_ROUND";//绕行 2900

    @ViewInject(R.id.title)
    protected TextView title;
    @ViewInject(R.id.et_input)
    protected EditText et_input;
    @ViewInject(R.id.rela_event)
    protected RelativeLayout rela_event;
    @ViewInject(R.id.tv_content)
    protected TextView tv_content;
    @ViewInject(R.id.img0)
    private ImageView img0;
    @ViewInject(R.id.img1)
    private ImageView img1;
    @ViewInject(R.id.img2)
    private ImageView img2;

    /**
     * In this class it stays "" when the type extra matches none of the three; summit then saves
     * "" and still starts GPSSpeedService.
     */
    protected String report_type = "";
    protected String emptyTip = "请输入描述内容";
    private String trans_no;
    private String[] paths = new String[3];// 压缩后的图片，按位置
    /**
     * Set by the image click before the dialog opens, and read when the result returns.
     */
    private int slot;// 正在添加的图片位置
    /**
     * Kept so that the camera result, whose Intent is not read, can find the file the camera
     * wrote.
     */
    private String imgPath;// 拍照的目标文件

    @Override
    protected void initPages() {
        String type = getIntent().getStringExtra("type");
        trans_no = getIntent().getStringExtra("trans_no");
        if (TYPE_TRAFFIC_JAM.equals(type)) {
            title.setText("堵车");
            report_type = "2000";
        } else if (TYPE_SLOW.equals(type)) {
            title.setText("缓行");
            report_type = "2800";
        } else if (TYPE_ROUND.equals(type)) {
            title.setText("绕行");
            report_type = "2900";
        }
    }

    /** The text saved as the exception's content. */
    protected String getContent() {
        return et_input.getText().toString().trim();
    }

    private void summit() {
        String content = getContent();
        if (TextUtils.isEmpty(content)) {
            toastCenter(emptyTip);
            return;
        }
        // The same UUID names the row and the stored key, which links the two.
        String uuid = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        String urls = "";
        // Empty slots are skipped, e.g. {a, null, c} joins to "a;c".
        for (String p : paths) {
            if (p != null) {
                urls += (urls.length() > 0 ? ";" : "") + p;
            }
        }
        ExceptionBean bean = new ExceptionBean();
        bean.setUuid(uuid);
        bean.setTrans_number(trans_no);
        bean.setContent(content);
        bean.setReport_type(report_type);
        bean.setSwitch_type("0");
        bean.setUrls(urls);
        // The location is taken from the app object's values at submit time, not when the form
        // opened.
        bean.setS_lon(app.getLoc_lon());
        bean.setS_lat(app.getLoc_lat());
        bean.setS_address("");
        bean.setStart_time(now);
        bean.setEnd_time(0);
        // Ensures LitePal has opened or created the tables before save().
        Connector.getDatabase();
        bean.save();
        // UUID first: GPSSpeedService reads it in onCreate.
        mgr.putString(UniqueKey.UUID, uuid);
        // The same now is used for the row and the key, so both start times match.
        mgr.putString(UniqueKey.START_TIME, String.valueOf(now));
        mgr.putString(UniqueKey.REPORT_TYPE, report_type);
        mgr.putString(UniqueKey.EXCEP_TRANS_NO, trans_no);
        // Detours (2900) start no speed service; jam and slow reports do.
        if (!"2900".equals(report_type)) {
            startService(new Intent(this, GPSSpeedService.class));
        }
        finish();
    }

    private void popOption() {
        final CharSequence[] OPTIONS = {"拍照", "相册", "取消"};
        new AlertDialog.Builder(this).setItems(OPTIONS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The camera is refused only when there is no external storage and internal
                    // free space is under 20 MB; 1048576 bytes make 1 MB, so 15728640 bytes gives
                    // 15 and the camera is refused.
                    if (!FileUtils.externalMemoryAvailable()
                            && FileUtils.getAvailableInternalMemorySize() / 1048576L < 20) {
                        toastCenter("手机内存不足不能拍照");
                        return;
                    }
                    imgPath = ImagesUtils.takePhoto(ExceptionModelOneActivity.this, null, CODE_TAKE_PHOTO);
                } else if (which == 1) {
                    ImagesUtils.pickAPicture(ExceptionModelOneActivity.this, null, CODE_PICK_IMG);
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the slot keeps what it had.
        if (CODE_PICK_IMG == requestCode && Activity.RESULT_OK == resultCode) {
            // The slot is passed in now, so the task writes to the slot chosen for this pick even
            // if another slot is clicked meanwhile.
            new ProcessImg(slot).execute(ImagesUtils.getRealPathFromURI(this, data.getData()));
        } else if (CODE_TAKE_PHOTO == requestCode && Activity.RESULT_OK == resultCode) {
            new ProcessImg(slot).execute(imgPath);
        }
    }

    @Event({R.id.btn_summit, R.id.back, R.id.img0, R.id.img1, R.id.img2})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_summit:
                summit();
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.img0:
                slot = 0;
                popOption();
                break;
            case R.id.img1:
                slot = 1;
                popOption();
                break;
            case R.id.img2:
                slot = 2;
                popOption();
                break;
        }
    }

    // 压缩图片并显示在对应位置
    private class ProcessImg extends AsyncTask<String, Void, String> {
        ProgressDialog dlg;
        int index;

        ProcessImg(int index) {
            this.index = index;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog opens on the UI thread before the work starts and closes in
            // onPostExecute.
            dlg = new ProgressDialog(mContext);
            dlg.setMessage("正在压缩图片");
            dlg.show();
        }

        /**
         * nanoTime gives each run a new file name, and PHOTO_SIZE falls back to 200 when unset
         * before it is parsed as an int.
         */
        @Override
        protected String doInBackground(String... params) {
            // kept with the app's files: a draft may wait long, and the system clears the cache
            return ImagesUtils.resizeAndCompress(params[0], getFilesDir() + "/EXC_" + System.nanoTime() + ".jpg",
                    Integer.parseInt(mgr.getVal(UniqueKey.PHOTO_SIZE, "200")));
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.dismiss();
            // A null or empty result means compression failed, and the slot keeps its earlier
            // image.
            if (TextUtils.isEmpty(result)) {
                toastCenter("图片处理失败");
                return;
            }
            // Picking again for a slot overwrites its path, so only the latest image per slot is
            // submitted.
            paths[index] = result;
            ImageView[] imgs = {img0, img1, img2};
            imgs[index].setImageBitmap(BitmapFactory.decodeFile(result));
        }
    }
}
