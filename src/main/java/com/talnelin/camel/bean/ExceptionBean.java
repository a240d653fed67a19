/*
 * Stores one exception report as a LitePal row, since it extends DataSupport. Each report has a
 * waybill number, content, type, id and report type, plus optional photo URLs and optional start
 * and end points with addresses and times. Every field has a plain getter and setter. Nothing is
 * checked here, so only the caller makes sure that required and conditional fields are filled.
 */
package com.talnelin.camel.bean;

import org.litepal.crud.DataSupport;

public class ExceptionBean extends DataSupport {
    /**
     * LitePal manages id as the row key of saved records, so it is normally not set by hand for
     * new rows.
     */
    private int    id;
    private String trans_number;//必选  运单号
    private String content;//必选  异常内容
    private String switch_type;//必选  异常类型 0事故/故障  1堵车 2进入禁行区 3停车4车机失效5开车门6未接入系统点启动。
    private String uuid;//必选  异常id
    private String report_type;//必选 上报类型DAY_REPORT    END_REPORT
    /**
     * Several image URLs share this one string, so writers join them with commas and readers split
     * on commas.
     */
    private String urls;//选填   图片url多张用逗号间隔
    /**
     * Coordinates are kept as strings, so nothing checks their format or range when a row is
     * stored.
     */
    private String s_lon;//选填   起点经度  气泡审 5,6必填
    private String s_lat;//选填   起点纬度
    private String s_address;//选填   起点地址
    /**
     * Times are primitive longs, so an unset start_time or end_time reads back as 0, not null.
     */
    private long   start_time;//选填   起点时间  item 气泡5,6,必填
    private String e_lon;//选填   终点经度  item 气泡 5,6,必填
    private String e_lat;//选填   终点纬度
    private String e_address;//选填   终点地址
    private long   end_time;//选填   结束时间  item气泡6必填

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTrans_number() {
        return trans_number;
    }

    public void setTrans_number(String trans_number) {
        this.trans_number = trans_number;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSwitch_type() {
        return switch_type;
    }

    public void setSwitch_type(String switch_type) {
        this.switch_type = switch_type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getReport_type() {
        return report_type;
    }

    public void setReport_type(String report_type) {
        this.report_type = report_type;
    }

    public String getUrls() {
        return urls;
    }

    public void setUrls(String urls) {
        this.urls = urls;
    }

    public String getS_lon() {
        return s_lon;
    }

    public void setS_lon(String s_lon) {
        this.s_lon = s_lon;
    }

    public String getS_lat() {
        return s_lat;
    }

    public void setS_lat(String s_lat) {
        this.s_lat = s_lat;
    }

    public String getS_address() {
        return s_address;
    }

    public void setS_address(String s_address) {
        this.s_address = s_address;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public String getE_lon() {
        return e_lon;
    }

    public void setE_lon(String e_lon) {
        this.e_lon = e_lon;
    }

    public String getE_lat() {
        return e_lat;
    }

    public void setE_lat(String e_lat) {
        this.e_lat = e_lat;
    }

    public String getE_address() {
        return e_address;
    }

    public void setE_address(String e_address) {
        this.e_address = e_address;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }
}
