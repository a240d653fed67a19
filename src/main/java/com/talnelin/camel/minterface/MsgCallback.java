package com.talnelin.camel.minterface;

/**
 *
 * 消息变化接口
 */
public interface MsgCallback {
    /**
     * 消息变化
     * @param content
     */
    void setMsgCount(String content);
}
