/*
 * Models a login reply; data carries the driver's mobile, full name, token, photo URL and push
 * alias, and old_driver is kept as text, not a boolean.
 */
package com.talnelin.camel.bean;

public class LoginBean {

    /**
     * code : 1000
     * errmsg : OK
     */

    public String code;
    public Data data;
    public String errmsg;

    public static class Data {
        /**
         * old_driver : true
         * fullname : 测试司机
         */

        public String mobile;
        public String old_driver;
        public String fullname;
        public String token;
        public String photo_url;
        public String jpush_alias;
    }
}
