/*
 * Carries one message string, set at construction and read through getMsg.
 */
package com.talnelin.camel.bean;

public class EventType  {

    private String mMsg;

    public EventType(String msg){
        this.mMsg=msg;
    }

    public String getMsg(){
        return mMsg;
    }
}
