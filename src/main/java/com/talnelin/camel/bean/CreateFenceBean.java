package com.talnelin.camel.bean;

/**
 * Fence creation reply; status and fence_id arrive as strings, so leading zeros are kept.
 */
public class CreateFenceBean {

    /**
     * status : 0
     * message : 创建成功
     * fence_id : 0001603308
     * fence_name : test
     */

    public String status;
    public String message;
    public String fence_id;
    public String fence_name;

}
