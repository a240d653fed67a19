/*
 * Models a reply whose data is an empty object, so only code and errmsg carry meaning.
 */
package com.talnelin.camel.bean;

public class SimpleResponse {

    /**
     * code : 1000
     * errmsg : null
     * data : {}
     */

    public String code;
    public String errmsg;
    public Data data;

    public static class Data {
    }
}
