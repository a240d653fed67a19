/*
 * Holds a waybill status reply: count, tp_status, relay_arrivaled_count and trans_number, all
 * strings, so numeric fields need parsing before they are compared.
 */
package com.talnelin.camel.bean;

public class WaybillStatusResponse {

    /**
     * code : 1000
     * data : {"count":"1","tp_status":"7","relay_arrivaled_count":"0","trans_number":"12345666666666"}
     * errmsg : OK
     */

    public String code;
    public Data   data;
    public String errmsg;

    public static class Data {
        /**
         * count : 1
         * tp_status : 7
         * relay_arrivaled_count : 0
         * trans_number : 12345666666666
         */

        public String count;
        public String tp_status;
        public String relay_arrivaled_count;
        public String trans_number;
    }
}
