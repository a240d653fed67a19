// A plain stand-in for Baidu map's BaiduMapAppNotSupportNaviException: no map app takes the navigation.
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {
    public BaiduMapAppNotSupportNaviException(String message) {
        super(message);
    }
}
