/*
 * Wraps an address lookup reply: code, error message and the address text in data.
 */
package com.talnelin.camel.bean;

public class GetAddressResponse {

    /**
     * code : 1000
     * errmsg : OK
     */

    public String code;
    public String errmsg;
    public Data   data;

    public static class Data {
        public String address;
    }
}
