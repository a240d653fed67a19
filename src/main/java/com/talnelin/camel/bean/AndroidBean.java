/*
 * Models a pushed notification with a title, alert text and an extra block that links it to a
 * waybill number, plate, push type and time.
 */
package com.talnelin.camel.bean;

public class AndroidBean {

    /**
     * title : 2017-12-04，13:08 车辆12秒未上报定位，请及时跟进
     * alert : 2017-12-04，13:08 车辆12秒未上报定位，请及时跟进
     * extra : {"plate":"","push_type":"99","trans_number":"94414111200034","datetime":1512744375000}
     */

    public String  title;
    public String  alert;
    public Extra extra;

    public static class Extra {

        /**
         * {
         "title": "2017-12-04，13:08 车辆12秒未上报定位，请及时跟进",
         "alert": "2017-12-04，13:08 车辆12秒未上报定位，请及时跟进",
         "extra": {
         "plate": "",
         "push_type": "99",
         "trans_number": "94414111200034",
         "datetime": 1512744375000
         }
         }
         */
        public String plate;
        public String push_type;
        public String trans_number;
        /**
         * datetime is a String even though the sample payload sends a number, so callers parse it
         * before treating it as a time.
         */
        public String datetime;
    }
}
