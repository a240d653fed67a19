/*
 * Holds five string fields for one fence event, each with a getter and setter; as a DataSupport
 * subclass it can be saved as a LitePal row and queried back.
 */
package com.talnelin.camel.bean;

import org.litepal.crud.DataSupport;

/**
 * A fence trigger whose upload failed, kept through LitePal for a later retry.
 */
public class OfflineFenceUploadBean extends DataSupport {
    /**
     * Nothing is required or defaulted, so unset fields stay null.
     */
    private String fenceId;
    private String fenceName;
    private String fenceType;
    /**
     * The time is kept as text, and no format is imposed or checked here.
     */
    private String fenceTime;
    private String comtType;

    public String getFenceId() {
        return fenceId;
    }

    public void setFenceId(String fenceId) {
        this.fenceId = fenceId;
    }

    public String getFenceName() {
        return fenceName;
    }

    public void setFenceName(String fenceName) {
        this.fenceName = fenceName;
    }

    public String getFenceType() {
        return fenceType;
    }

    public void setFenceType(String fenceType) {
        this.fenceType = fenceType;
    }

    public String getFenceTime() {
        return fenceTime;
    }

    public void setFenceTime(String fenceTime) {
        this.fenceTime = fenceTime;
    }

    public String getComtType() {
        return comtType;
    }

    public void setComtType(String comtType) {
        this.comtType = comtType;
    }
}
