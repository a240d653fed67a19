/*
 * Holds the start-up parameters from a server reply, such as intervals, speeds, photo size, page
 * size, expiry and lock flags, all kept as strings in data.
 */
package com.talnelin.camel.bean;

public class PramInitResponse {

    /**
     * code : 1000
     * errmsg : OK
     * data : {"average_speed":"15","pack_interval":"30","compression_ratio":"0.5","collect_interval":"7","photo_size":"640*480","page_size":"20","speed_collect_interval":"1","draft_check_interval":"0","msg_expired_time":"7","navi_lock":"0","fence_flow_lock":"1","report_off_speed_gather_number":"15","fence_status_lock":"2"}
     */

    public String code;
    public String errmsg;
    public Data   data;

    public static class Data {
        /**
         * average_speed : 15
         * pack_interval : 30
         * compression_ratio : 0.5
         * collect_interval : 7
         * photo_size : 640*480
         * page_size : 20
         * speed_collect_interval : 1
         * draft_check_interval : 0
         * msg_expired_time : 7
         * navi_lock : 0
         * fence_flow_lock : 1
         * report_off_speed_gather_number : 15
         * fence_status_lock : 2
         */

        public String average_speed;
        /**
         * Every value is a String, even numeric ones like pack_interval or compression_ratio, so
         * readers parse each one and must cope with empty or malformed text.
         */
        public String pack_interval;
        public String compression_ratio;
        public String collect_interval;
        /**
         * photo_size puts both dimensions in one string, such as 640*480, so it must be split on
         * '*' to get two numbers.
         */
        public String photo_size;
        public String page_size;
        public String speed_collect_interval;
        public String draft_check_interval;
        public String msg_expired_time;
        public String navi_lock;
        public String fence_flow_lock;
        public String report_off_speed_gather_number;
        public String fence_status_lock;
    }

}
