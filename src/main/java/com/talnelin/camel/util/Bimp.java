/*
 * Shares one app-wide, mutable list of selected images through a static field.
 */
package com.talnelin.camel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 上报异常时已选的图片
 */
public class Bimp {
    public static List<ImageItem> tempSelectBitmaps = new ArrayList<>();
}
