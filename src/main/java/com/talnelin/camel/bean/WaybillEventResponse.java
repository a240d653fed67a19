/*
 * Holds a waybill's event history: a list in data, each entry with address, content, operator,
 * photo URLs, report and event types, and start, end and event times as strings.
 */
package com.talnelin.camel.bean;

import java.util.List;

public class WaybillEventResponse {

    /**
     * code : 1000
     * errmsg : 成功
     */

    public String code;
    public String errmsg;
    public List<Data> data;

    public static class Data {
        /**
         * content : 登车拍照成功
         * duration_time :
         * end_time : 1467405210
         * event_time : 1467405210
         * event_type : DAY_REPORT
         * report_type : 登车
         * start_time : 1467405210
         */

        public String address;
        public String content;
        /**
         * duration_time is empty in the sample, so it cannot be parsed as a number without a
         * check.
         */
        public String duration_time;
        public String end_time;
        public String event_time;
        public String event_type;
        public String operator;
        public String photo_urls;
        public String report_type;
        public String start_time;
    }


}
