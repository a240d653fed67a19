/*
 * Wraps a capture reply: result code, error message and the plate read back in data.
 */
package com.talnelin.camel.bean;

public class CaptureResponse {

    /**
     * code : 1000
     * errmsg : null
     */

    public String code;
    public String errmsg;
    public Data   data;

    public static class Data {
        public String plate;
    }
}
