/*
 * Carries one log entry as nine string fields with a getter and setter each; because it extends
 * LitePal's DataSupport, an instance can be saved as a table row and read back later.
 */
package com.talnelin.camel.bean;

import org.litepal.crud.DataSupport;

/**
 * A usage-log row kept through LitePal until it is uploaded to the log server.
 */
public class LogBean extends DataSupport {
    /**
     * The creation time is plain text, and nothing here fixes or checks its format.
     */
    private String create_time;
    private String device_id;
    private String mobile;
    /**
     * Longitude and latitude are held as text, so no numeric range check happens here.
     */
    private String lon;
    private String lat;
    private String device_model;
    private String log_type;
    /**
     * Values are stored exactly as set; no field is validated or given a default in this class.
     */
    private String trans_number;
    private String app_ver;

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getDevice_model() {
        return device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public String getLog_type() {
        return log_type;
    }

    public void setLog_type(String log_type) {
        this.log_type = log_type;
    }

    public String getTrans_number() {
        return trans_number;
    }

    public void setTrans_number(String trans_number) {
        this.trans_number = trans_number;
    }

    public String getApp_ver() {
        return app_ver;
    }

    public void setApp_ver(String app_ver) {
        this.app_ver = app_ver;
    }
}
