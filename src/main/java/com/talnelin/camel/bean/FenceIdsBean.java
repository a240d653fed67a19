/*
 * Holds a reply whose data carries a list of fence ids, each kept as a string, beside the usual
 * code and error message.
 */
package com.talnelin.camel.bean;

import java.util.List;

public class FenceIdsBean {


    /**
     * code : 1000
     * errmsg : success
     * data : {"fence_ids":["100104080","100279064","100281346","100281393","100281471"]}
     */

    public String code;
    public String errmsg;
    public Data   data;


    public static class Data {
        public List<String> fence_ids;
    }
}
