/*
 * Holds one waybill's details: contact and appeal phones, status, sent time, event count and two
 * location lists. locations uses the flat Item shape with one address and a single lat and lon.
 * tmp_locations uses Locations, which adds manual and cq times and a list of Address entries with
 * contact data.
 */
package com.talnelin.camel.bean;

import java.util.List;

public class WaybillResponse {

    /**
     * errmsg : 成功
     */

    public String code;
    public Data   data;
    public String errmsg;

    public static class Data {
        /**
         * cq_number :
         * tp_status : 2
         * sent_time : 2016-06-29 17:41:04
         * tp_event_count : -1
         */

        public String cq_number;
        public String contact_phone;
        public String tp_status;
        public String delay_appeal_phone;
        public String sent_time;
        /**
         * The sample has tp_event_count as -1, so callers cannot assume a count of zero or more.
         */
        public String tp_event_count;
        public List<Item> locations;
        public List<Locations> tmp_locations;

        /**
         * Item times appear as plain numeric text in its sample, while Locations times appear as
         * date-time text, so the two lists need different parsing.
         */
        public static class Item {
            /**
             * end_time : 1467069435
             * location_type : 1
             * start_time : 1467030187
             * lat :
             * reach_status : 1
             * lon :
             * expected_start_time :
             * expected_end_time :
             */
            public String end_time;
            public String location_type;
            public String address;
            public String start_time;
            /**
             * lat and lon are empty strings in the sample, so parsing them needs an empty check
             * first.
             */
            public String               lat;
            public String               reach_status;
            public String               lon;
            public String               expected_start_time;
            public String               expected_end_time;
        }

        public static class Locations {
            /**
             * location_name : cdzb
             * location_type : 2
             * manual_start_time : 2016-07-27 09:31:36
             * manual_end_time : 2016-07-27 09:49:35
             * reach_status : 1
             * cq_start_time :
             * cq_end_time :
             * end_time : 2016-07-03 00:50:01
             * start_time : 2016-07-02 23:46:19
             * expected_start_time : 2016-07-21 09:46:26
             * expected_end_time : 2016-07-23 10:26:46
             */

            public String location_name;
            public String location_type;
            public String manual_start_time;
            public String manual_end_time;
            public String reach_status;
            public String cq_start_time;
            public String cq_end_time;
            public String end_time;
            public String start_time;
            public String expected_start_time;
            public String                         expected_end_time;
            /**
             * One stop can carry several addresses, each with its own coordinates and contact.
             */
            public List<Address> address;
        }

        /**
         * lat and lon are strings here too; contact_name and location_contact_phone give the
         * contact for each address.
         */
        public static class Address {
            /**
             * addr : •••••
             * lat : [•
             * lon : •0|0•
             * location_contact_phone :
             */

            public String addr;
            public String contact_name;
            public String lat;
            public String lon;
            public String location_contact_phone;
        }
    }
}
