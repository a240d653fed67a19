/*
 * Holds a waybill list reply: a code, a message and a list of items. Each item has a waybill
 * number, expected times, a sent time, a status and its locations. Start and end come both as
 * names and as raw coordinate text, and relay points come as two lists, one of addresses and one
 * of names.
 */
package com.talnelin.camel.bean;

import java.util.List;

public class FragListResponse {

    /**
     * code : 2103000
     * data : [{"trans_number":"537444000007","expected_end_time":"","expected_start_time":"","cq_number":"","end_location_name":"地址解析失败","start_location_name":"地址解析失败","start_location_address":"39.94261x,116.1523589","end_location_address":"39.90403x,116.4074031","sent_time":"2016-12-28 20:30:38","tp_status":1,"relay_location_address":["39.94261x,116.1523589|39.96261x,116.1523589|39.98261x,116.1523589|39.90403x,116.4074031"],"relay_location_name":["地址解析失败","地址解析失败","地址解析失败","地址解析失败"]}]
     * errmsg : success
     */

    public String       code;
    public String       errmsg;
    public List<Item> data;

    public static class Item {
        /**
         * trans_number : 537444000007
         * expected_end_time :
         * expected_start_time :
         * cq_number :
         * end_location_name : 地址解析失败
         * start_location_name : 地址解析失败
         * start_location_address : 39.94261x,116.1523589
         * end_location_address : 39.90403x,116.4074031
         * sent_time : 2016-12-28 20:30:38
         * tp_status : 1
         * relay_location_address : ["39.94261x,116.1523589|39.96261x,116.1523589|39.98261x,116.1523589|39.90403x,116.4074031"]
         * relay_location_name : ["地址解析失败","地址解析失败","地址解析失败","地址解析失败"]
         */

        public String trans_number;
        public String expected_end_time;
        public String expected_start_time;
        public String cq_number;
        public String              end_location_name;
        public String              start_location_name;
        public String              start_location_address;
        public String              end_location_address;
        public String              sent_time;
        /**
         * tp_status is a String although the sample sends a number, so comparisons use its text.
         */
        public String              tp_status;
        /**
         * In the sample this list has one element with every relay point joined by '|', each point
         * a comma-separated coordinate pair. The name list has one entry per point, so the two
         * lists need not be the same size.
         */
        public List<String>      relay_location_address;
        public List<String>      relay_location_name;
    }

}
