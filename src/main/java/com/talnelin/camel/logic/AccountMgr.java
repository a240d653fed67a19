/*
 * Reads and writes strings in one private preferences file, keyed by each UniqueKey's enum name.
 */
package com.talnelin.camel.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 账户及参数的本地存储：所有实例共用同一个 SharedPreferences 文件
 */
public class AccountMgr {

	private static final String PREFS_NAME = "camel_account";
	private SharedPreferences sp;

	public AccountMgr(Context ctx) {
		sp = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** 未保存时返回 "" */
	public String getVal(UniqueKey key) {
		return getVal(key, "");
	}

	public String getVal(UniqueKey key, String defValue) {
		// The key is the constant's name, so renaming a UniqueKey constant loses its stored value.
		return sp.getString(key.name(), defValue);
	}

	/** 立即提交；value 为 null 时删除该键 */
	public void putString(UniqueKey key, String value) {
		// commit writes synchronously on the calling thread.
		sp.edit().putString(key.name(), value).commit();
	}

	/** 保存了 token 即为已登录 */
	public boolean isLogin() {
		return !TextUtils.isEmpty(getVal(UniqueKey.TOKEN));
	}
}
