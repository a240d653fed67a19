package com.talnelin.camel.bean;

/**
 * Fence trigger event; time is given in seconds, and action is a value such as "exit".
 */
public class FenceTriggerResponse {

    /**
     * fence_id : 7000002404
     * time : 1509671331
     * action : exit
     * fence : test_fence
     */

    public String fence_id;
    public String time;
    public String action;
    public String fence;
    public String monitored_person;
}
