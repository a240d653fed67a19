/*
 * Holds a message list reply; each item has an int id, a waybill number, type, title, content,
 * time and read flag.
 */
package com.talnelin.camel.bean;

import java.util.List;

public class MessageResponse {

    /**
     * code : 1000
     * errmsg : OK
     */

    public String code;
    public String errmsg;
    public List<Item> data;

    public static class Item {
        /**
         * datetime : 2017-05-05 10:10:10
         * id : 1
         * trans_number : 91807001443750
         * type : 3
         * content : 您有一条新的超时预警
         */

        public String datetime;
        public String title;
        public int    id;
        public String trans_number;
        public String type;
        public String content;
        /**
         * isRead is a string flag, not a boolean, so checks compare its text.
         */
        public String isRead;
    }
}
