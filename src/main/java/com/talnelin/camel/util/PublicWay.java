package com.talnelin.camel.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：主要是存储APP整个实例运行过程中的一些静态变量
 */
public class PublicWay {
	//已打开的Activity列表
	public static List<Activity> activityList = new ArrayList<>();
}
