/*
 * Callback that hands a single boolean refresh flag to its implementer.
 */
package com.talnelin.camel.minterface;

/**
 * 刷新通知回调
 * 
 * */
public interface NotifyCallback {

	void notifyRefresh(boolean data);

}
