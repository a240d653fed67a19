/*
 * Holds offline fence definitions for one waybill: data has the trans_number and a list of fences,
 * each with a name, location type, precision, radius and center.
 */
package com.talnelin.camel.bean;

import java.util.List;

public class OffLineFenceBean {


    /**
     * code : 1000
     * errmsg : null
     * data : {"fences":[{"fence_name":"屏幕","loacation_type":"baseSit","precision":"0.0000395","radius":"0000000","center":"0040.949938,0115.425539"}],"trans_number":"12345678912345"}
     */

    public String code;
    public String errmsg;
    public Data   data;


    public static class Data {
       public List<OffLineFence> fences;
       public String trans_number;

        public static class OffLineFence {
            /**
             * fence_name : 屏幕
             * loacation_type : baseSit
             * precision : 0.0000395
             * radius : 0000000
             * center : 0040.949938,0115.425539
             */

           public String fence_name;
           /**
            * Field names copy the sample keys exactly, including loacation_type, so renaming a
            * field would break the match with the sample.
            */
           public String loacation_type;
           public String precision;
           public String radius;
           /**
            * center holds both coordinates in one comma-separated, zero-padded string, so it must
            * be split before use.
            */
           public String center;
        }
    }
}
