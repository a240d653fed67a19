/*
 * Models a reply whose data is a plain string rather than an object.
 */
package com.talnelin.camel.bean;

public class SimpleResponse2 {

    /**
     * code : 1000
     * data : 0100240000,5
     * errmsg : OK
     */

    public String code;
    public String data;
    public String errmsg;
}
