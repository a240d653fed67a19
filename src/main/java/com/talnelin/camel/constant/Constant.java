/*
 * Maps server result codes to user-facing messages and holds a few shared constants. Each Constant
 * instance fills its own map in the constructor. getResult then looks a code up and falls back to
 * a fixed unknown-error text.
 */
package com.talnelin.camel.constant;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Constant {

    public static final int COUNTER                   = 120;
    public static final int SCREEN_BRIGHT_DEFAULT     = 150;
    /**
     * Prefix that is joined to a package name to form a package: URI.
     */
    public static final String PACKAGE_URL_SCHEME     = "package:";

    /**
     * Filled only in the constructor and never changed afterwards; each new Constant builds a
     * fresh map.
     */
    private Map<String, String> code;

    public Constant() {
        //初始化请求结果对应关系
        this.code = new HashMap<>();

        // Codes 1001, 1004 and 1304 share one message, so the text alone cannot tell them apart.
        code.put("1000", "成功");
        code.put("1001", "服务器开小差了，请稍后再试");
        code.put("1002", "登录错误");
        // The text for 1003 is the code word REPEAT_TIC, not a sentence, and getResult returns it
        // unchanged.
        code.put("1003", "REPEAT_TIC");
        code.put("1004", "服务器开小差了，请稍后再试");
        code.put("1005", "刷新数据");
        code.put("1008", "未获取到运单信息");

        code.put("1100", "密码输入错误，请重新输入");
        code.put("1101", "您的账号登录已过期，请重新登录");
        code.put("1102", "该手机号未登记");
        code.put("1103", "您的账号登录已失效，请重新登录");

        code.put("1202", "重置密码错误");
        code.put("1203", "用户信息更新失败");
        code.put("1300", "司机不存在");
        code.put("1301", "Group status输入的不是1或者2");
        code.put("1302", "运单不存在");
        code.put("1303", "运单状态无效");
        code.put("1304", "服务器开小差了，请稍后再试");
        code.put("1305", "运单被他人修改，无法修改当前运单");
        code.put("1306", "运单状态改变失败");
        code.put("1307", "运单没有经停点");
        code.put("1308", "运单已完成，异常上报失败");

        code.put("1401", "转运中心不存在");
        code.put("1501", "车辆扫码失败");
        code.put("1601", "未找到对应的车辆信息");
        code.put("1701", "qr_code 没有被关联");
    }

    /**
     * A code that is missing from the map, or a null code, gives the fallback, because HashMap.get
     * returns null and TextUtils.isEmpty treats null as empty. For example, getResult("1000")
     * gives 成功, and getResult("9999") gives 未知错误.
     */
    public String getResult(String codeStr) {
        return TextUtils.isEmpty(code.get(codeStr)) ? "未知错误" : code.get(codeStr);
    }

}
