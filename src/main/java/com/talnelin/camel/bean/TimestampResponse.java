/*
 * Models a reply whose data is a server timestamp carried as a string, which callers parse
 * themselves.
 */
package com.talnelin.camel.bean;

//"code":"1000","errmsg":"OK","data":"1482806231090"
public class TimestampResponse {

    /**
     * code : 1000
     * data : 1482806231090
     * errmsg : OK
     */

    public String code;
    public String data;
    public String errmsg;
}
