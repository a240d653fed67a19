package com.talnelin.camel.bean;

/**
 * Reply that carries a location name, for example a province.
 */
public class LocationRequestResponse {

    /**
     * code : 1000
     * errmsg : OK
     * data : {"location_name":"广东省"}
     */

    public String code;
    public String errmsg;
    public Data   data;

    public static class Data {
        /**
         * location_name : 广东省
         */

        public String location_name;
    }
}
