/*
 * Holds an account reply: a result code, an error message and a data block carrying a photo URL.
 */
package com.talnelin.camel.bean;

public class AccountResponse {

    /**
     * code : 1000
     * errmsg : null
     */

    public String                               code;
    public String                               errmsg;
    public Data                                 data;

    public static class Data {
        public String photo_url;
    }
}
