package com.talnelin.camel.logic;

/**
 * <dl>
 * <dd>描述:HTTP TYPE定义</dd>
 * 
 */
public enum HttpType {
	/**
	 * HttpConstant.MODE picks one of these to choose the server addresses.
	 */
	TEST,//测试
	TEST2,//测试2
	UNION_TEST,
	DEV,//开发
	UAT,//预生产
	RLS;//发布
}
