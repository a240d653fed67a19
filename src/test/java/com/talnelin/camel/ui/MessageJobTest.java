/*
 * Drives the message feature end to end in Robolectric. push() delivers a JPush custom-message
 * broadcast, and the unread badge on the main grid counts it. MessageActivity then lists it, and
 * tapping a row marks it read and opens a screen chosen by its push_type. Each helper idles the
 * main looper before reading views, because receivers and adapter updates are posted there. The
 * two tests share no state; each logs in and builds its own screens.
 */
package com.talnelin.camel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnelin.camel.AppTest;
import com.talnelin.camel.R;
import com.talnelin.camel.customview.BadgeView;
import com.talnelin.camel.ui.v03.WaybillEventActivity;
import com.talnelin.camel.ui.v04.WaybillDetailV04;
import com.talnelin.camel.ui.v05.MainActivity05;
import com.talnelin.camel.ui.v05.MessageActivity;
import com.talnelin.camel.ui.v05.WaybillManageActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessageJobTest extends AppTest {

    /** JPush hands a custom message (and its extras) to the app, as a broadcast in the app's category. */
    private void push(String message, String extras) {
        // The title extra is always the same. The second test expects it as the status of a row
        // whose message is plain text rather than a JSON payload.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, message).putExtra(JPushInterface.EXTRA_EXTRA, extras)
                .putExtra(JPushInterface.EXTRA_TITLE, "运单通知"));
        // Running the looper's queue before returning lets the receiver and any list or badge
        // refresh finish, so callers can assert right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String payload(String title, String type, String transNumber) {
        // Values are spliced in without JSON escaping, so arguments must not contain quotes or
        // backslashes. The alert is the title plus a fixed suffix: title 新运单 gives the row
        // description 新运单，请查看. datetime is identical in every payload, so the list order the tests
        // check cannot come from it.
        return "{\"title\":\"" + title + "\",\"alert\":\"" + title + "，请查看\",\"extra\":{\"plate\":\"\",\"push_type\":\""
                + type + "\",\"trans_number\":\"" + transNumber + "\",\"datetime\":1512744375000}}";
    }

    /** The list row at a position, as the list's adapter draws it. */
    private static View row(ListView lv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // convertView is null, so the adapter builds a fresh row from its current data instead of
        // reusing one of the ListView's children.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String rowText(ListView lv, int position, int id) {
        return ((TextView) row(lv, position).findViewById(id)).getText().toString();
    }

    private static void tap(ListView lv, int position) {
        // The row position doubles as the item id passed to the list's item-click listener.
        lv.performItemClick(row(lv, position), position, position);
    }

    /** The unread badge on the main screen's "messages" entry, or null when hidden. */
    private static String badge(MainActivity05 main) {
        shadowOf(Looper.getMainLooper()).idle();
        // Child 2 of the grid is the messages entry. The badge may sit at any depth inside it, so
        // find searches that entry's view tree.
        BadgeView b = find(((GridView) main.findViewById(R.id.gridview)).getChildAt(2));
        // A hidden badge yields null rather than its leftover text, which lets the first test
        // assert that no badge shows.
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
    }

    private static BadgeView find(View v) {
        if (v instanceof BadgeView) {
            return (BadgeView) v;
        }
        // This is a depth-first search that returns the first BadgeView in child order. The loop
        // condition re-checks instanceof, so a plain View runs no iterations and falls through to
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            BadgeView b = find(((ViewGroup) v).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void aPushBecomesAMessageThatOpensItsWaybill() {
        // setup() takes the main screen to resumed with the logged-in intent, so its badge is
        // drawn before the push.
        ActivityController<MainActivity05> main = Robolectric.buildActivity(MainActivity05.class, logIn()).setup();
        assertNull(badge(main.get()));
        push(payload("新运单", "0", "537444000101"), null);
        assertEquals("1", badge(main.get()));

        GridView grid = main.get().findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // The main screen is paused and stopped as when covered, so the later start and resume
        // exercise its badge refresh.
        main.pause().stop();
        ListView lv = ((MessageActivity) next()).findViewById(android.R.id.list);
        assertEquals("新运单", rowText(lv, 0, R.id.waybill_status));
        assertEquals("运单号：537444000101", rowText(lv, 0, R.id.waybill_no));
        assertEquals("新运单，请查看", rowText(lv, 0, R.id.waybill_desc));
        // ivMsgCricle is the unread marker; it stays visible until the row is tapped.
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.ivMsgCricle).getVisibility());

        tap(lv, 0);
        Intent detail = nextIntent();
        // push_type 0 opens the waybill detail, keyed by the TRANS_NO extra.
        assertEquals(WaybillDetailV04.class.getName(), detail.getComponent().getClassName());
        assertEquals("537444000101", detail.getStringExtra("TRANS_NO"));
        assertEquals("read", View.INVISIBLE, row(lv, 0).findViewById(R.id.ivMsgCricle).getVisibility());

        main.start().resume();
        // After resuming, the one message has been read, so no unread count remains and the badge
        // hides.
        assertNull("no unread message left", badge(main.get()));
        main.pause().stop().destroy();
    }

    @Test
    public void theListShowsNewestFirstAndOpensByType() throws Exception {
        logIn();
        MessageActivity msgs = start(MessageActivity.class);
        ListView lv = msgs.findViewById(android.R.id.list);
        assertEquals("还没有接收到消息哦~", text(msgs, R.id.empty_text));

        // a plain-text message with its extras apart, then two payloads, a second apart (times are in seconds)
        push("运单已送达", "{\"push_type\":\"2\",\"trans_number\":\"537444000102\"}");
        // Because messages are stamped in whole seconds, the 1 s sleeps give the three distinct
        // times that a fixed newest-first order needs.
        Thread.sleep(1000);
        push(payload("异常已结束", "1", "537444000101"), null);
        Thread.sleep(1000);
        push(payload("车辆12秒未上报定位", "99", "537444000101"), null);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("车辆12秒未上报定位", rowText(lv, 0, R.id.waybill_status));
        assertEquals("异常已结束", rowText(lv, 1, R.id.waybill_status));
        // The plain-text message carries no title of its own, so its row shows the broadcast title
        // as status and the message as description.
        assertEquals("运单通知", rowText(lv, 2, R.id.waybill_status));
        assertEquals("运单已送达", rowText(lv, 2, R.id.waybill_desc));

        // Row 1 is push_type 1, which opens the waybill events screen. Row 2 is type 2, which
        // opens the waybill list. Row 0 is type 99, which starts nothing.
        tap(lv, 1);
        Intent events = nextIntent();
        assertEquals(WaybillEventActivity.class.getName(), events.getComponent().getClassName());
        assertEquals("537444000101", events.getStringExtra("TRANS_NO"));
        tap(lv, 2);
        assertEquals(WaybillManageActivity.class.getName(), nextIntent().getComponent().getClassName());
        tap(lv, 0);
        assertNull("an unknown type opens nothing", nextIntent());
        // Every tap marks its row read, even the one that opened no screen.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.INVISIBLE, row(lv, i).findViewById(R.id.ivMsgCricle).getVisibility());
        }
    }
}
