/*
 * Holds network constants and the app and log server base addresses. The constructor picks an
 * address pair according to the constant MODE, currently RLS. It then lets the system properties
 * camel.app.server and camel.log.server replace either address. The built-in addresses end with a
 * slash, so ApiCaller can append an api path directly.
 */
package com.talnelin.camel.logic;

/**
 * HTTP CONSTANT
 */
public class HttpConstant {

	/** DEBUG **/
	public static final boolean DEBUG = false;
	
	/* 服务器地址 */
	private String APP_SERVER_ADDR;
	private String LOG_SERVER_ADDR;

	/* 服务器访问方式 */
	public static final HttpType MODE = HttpType.RLS;

	public HttpConstant() {
		if (MODE == HttpType.TEST) {
			APP_SERVER_ADDR = "http://203.0.113.10:92/";//appdriver
			LOG_SERVER_ADDR = "http://203.0.113.10:5009/";//logger

		}else if (MODE == HttpType.TEST2) {
			APP_SERVER_ADDR = "http://203.0.113.10:94/";//appdriver
			LOG_SERVER_ADDR = "http://203.0.113.10:5011/";//logger
		}else if (MODE == HttpType.UNION_TEST) {
			APP_SERVER_ADDR = "http://203.0.113.10:97/";//appdriver
			LOG_SERVER_ADDR = "http://203.0.113.10:5011/";//logger
		} else if (MODE == HttpType.DEV) {
			/* 开发地址 */
			APP_SERVER_ADDR = "http://192.168.5.122:5000/";
			LOG_SERVER_ADDR = "http://203.0.113.20:5009/";//测试

		} else if (MODE == HttpType.UAT) {
			/* UAT地址 */
			APP_SERVER_ADDR = "http://preview.service.example:88/";//appdriver
			LOG_SERVER_ADDR = "http://preview.service.example:5008/";//logger

		} else if (MODE == HttpType.RLS) {
			/* 正式地址 */
			APP_SERVER_ADDR = "http://app.service.example:88/";
			LOG_SERVER_ADDR = "http://logger.service.example:5008/";

		}
		// A property that is not set keeps the address chosen by MODE. Properties are read each
		// time an HttpConstant is constructed, so a property set later affects only later
		// requests.
		APP_SERVER_ADDR = System.getProperty("camel.app.server", APP_SERVER_ADDR);
		LOG_SERVER_ADDR = System.getProperty("camel.log.server", LOG_SERVER_ADDR);
	}
	
	public String getAppSvrAddr(){
		return APP_SERVER_ADDR;
	}
	
	public String getLogSvrAddr(){
		return LOG_SERVER_ADDR;
	}
	/**
	 *  业务常量：连接超时45秒
	 */
	public static final int TIME_OUT = 45000;
	public static final String TIMEOUT_TIP = "连接超时，请检查网络或稍后重试";
	public static final String POST_FAILURE = "网络连接失败，请检查网络";
	/**
	 * 默认采集时间
	 */
	public static final int DEFAULT_GATHER_INTERVAL = 10;
	/**
	 * 默认打包时间
	 */
	public static final int DEFAULT_PACK_INTERVAL = 60;
	/**
	 * 定时任务
	 */
	public static final int TIMER_TASK = 5*60*1000;
	
	/**
	 * Milliseconds: 10*1000 = 10000. GPSSpeedService uses this as its default delay between runs.
	 */
	public static final int GPS_SPEED_WAIT_TIME = 10*1000;
	/**
	 * 时速界限
	 */
	public static final int NUM = 3;
	/**
	 * 平均时速
	 */
	public static final int SPEED = 55;
	
	/**
	 * app经纬度数组最大个数
	 */
	public static final int MAX_SPEED_POINT = 60;
	
	public static final int PAGE_SIZE = 20; //每页数量
}
