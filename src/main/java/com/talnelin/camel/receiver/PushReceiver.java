/*
 * Only the custom-message action is handled. The message is parsed as JSON only when it starts
 * with '{'; otherwise an empty AndroidBean is used and the raw text becomes the content. The row
 * is saved through LitePal before three broadcasts go out.
 */
package com.talnelin.camel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.talnelin.camel.bean.AndroidBean;
import com.talnelin.camel.bean.MsgBean;
import com.talnelin.camel.ui.v04.WaybillDetailV04;
import com.talnelin.camel.ui.v05.FragUnderWay05;
import com.talnelin.camel.ui.v05.MainActivity05;

import org.litepal.tablemanager.Connector;

import cn.jpush.android.api.JPushInterface;

/**
 * JPush custom message receiver: stores the message (an AndroidBean payload {title, alert, extra},
 * or plain text with the extra in EXTRA_EXTRA) as an unread MsgBean and tells the open screens.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            return;
        }
        String msg = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
        String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        AndroidBean bean = msg != null && msg.trim().startsWith("{")
                ? JSON.parseObject(msg, AndroidBean.class) : new AndroidBean();
        // The payload's own extra wins; the EXTRA_EXTRA JSON is parsed only when the payload had
        // none.
        if (bean.extra == null && !TextUtils.isEmpty(extras)) {
            bean.extra = JSON.parseObject(extras, AndroidBean.Extra.class);
        }
        MsgBean vo = new MsgBean();
        vo.setTitle(bean.title != null ? bean.title : intent.getStringExtra(JPushInterface.EXTRA_TITLE));
        vo.setContent(bean.alert != null ? bean.alert : msg);
        // A missing waybill number or type is stored as an empty string, not null.
        vo.setWaybillNo(bean.extra != null && bean.extra.trans_number != null ? bean.extra.trans_number : "");
        // MessageActivity opens by type: "0" detail, "1" events, "2" waybill list
        vo.setType(bean.extra != null && bean.extra.push_type != null ? bean.extra.push_type : "");
        vo.setTime(System.currentTimeMillis() / 1000);
        vo.setIsRead("0");
        // Makes LitePal open or create the database and its tables before save().
        Connector.getDatabase();
        vo.save();

        // The broadcasts go out whether or not any screen is listening; screens that are not
        // registered simply miss them.
        context.sendBroadcast(new Intent(MainActivity05.MESSAGE_RECEIVED_ACTION));
        context.sendBroadcast(new Intent(WaybillDetailV04.BROADCAST_ACTION).putExtra("action", "refresh"));
        context.sendBroadcast(new Intent(FragUnderWay05.ACTION_REFRESH));
    }
}
