/*
 * Holds remark details for a waybill: guache_plate, a link flag, vehicle type, transport property
 * and link transport, plus four timed histories. The histories are cq numbers, line names, notes
 * and qf numbers. Each history entry pairs a time string with content, and qf entries also carry a
 * location.
 */
package com.talnelin.camel.bean;

import java.util.List;

public class WayBillRemarkResponse {


    /**
     * code : 1000
     * errmsg : null
     */

    public String             code;
    public String             errmsg;
    public Data               data;


    public static class Data {
        /**
         * cq_numbers : [{"time":"2018-07-17 09:11:55","content":"9807081125281"},{"time":"2018-07-17 10:19:19","content":"9807081145281"},{"time":"2018-07-17 11:30:00","content":"9807081225281"}]
         * is_link : 0
         * vehicle_type : 大货车
         * line_name : [{"time":"2018-06-30 09:40:05","content":"2603"},{"time":"2018-07-04 09:47:08","content":"33"},{"time":"2018-07-04 09:48:34","content":"32333"},{"time":"2018-07-07 19:24:35","content":"41"},{"time":"2018-07-07 19:27:48","content":"244324"},{"time":"2018-07-07 19:28:14","content":"AAXXDD"}]
         * trans_property : 直送
         * link_transport : empty
         * notes : [{"time":"2018-07-07 17:16:56","content":"test1"},{"time":"2018-07-07 17:17:24","content":"test2"},{"time":"2018-07-07 17:20:53","content":"test1"},{"time":"2018-07-07 17:24:09","content":"test3"},{"time":"2018-07-07 17:24:32","content":"test1"},{"time":"2018-07-07 17:24:46","content":"test4"}]
         * qf_numbers : []
         */

        public String          guache_plate;
        /**
         * is_link is a string flag; the sample holds 0.
         */
        public String          is_link;
        public String          vehicle_type;
        public String          trans_property;
        /**
         * In the sample, link_transport holds the word empty, not null or a blank string, so a
         * missing-value check may have to compare against that text.
         */
        public String          link_transport;
        /**
         * In the samples, each history lists its entries in order of rising time.
         */
        public List<CQNumber>  cq_numbers;
        public List<LineName>  line_name;
        public List<Note>      notes;
        public List<QFNumber>  qf_numbers;

        /**
         * Note, LineName and CQNumber have the same time and content shape but are separate types,
         * so each list keeps its own element type.
         */
        public static class Note {
            /**
             * time : 2018-07-07 17:16:56
             * content : test1
             */

            public String time;
            public String content;
        }

        public static class LineName {
            /**
             * time : 2018-06-30 09:40:05
             * content : 2603
             */

            public String time;
            public String content;
        }

        public static class CQNumber {
            /**
             * time : 2018-07-17 09:11:55
             * content : 9807081125281
             */

            public String time;
            public String content;
        }

        /**
         * QFNumber adds location to the same time and content shape.
         */
        public static class QFNumber {
            /**
             * time : 2018-07-07 17:16:56
             * content : test1
             */
            public String time;
            public String content;
            public String location;
        }
    }
}
