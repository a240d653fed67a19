/*
 * Builds one grid-menu entry whose two keys must match the from-keys given to the SimpleAdapter
 * that shows it.
 */
package com.talnelin.camel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 九宫格菜单项（SimpleAdapter 的 itemText / itemImage）
 */
public class MapUtil {

    public static Map<String, Object> createMap(String itemText, int imageResId) {
        Map<String, Object> map = new HashMap<>();
        map.put("itemText", itemText);
        map.put("itemImage", imageResId);
        return map;
    }
}
