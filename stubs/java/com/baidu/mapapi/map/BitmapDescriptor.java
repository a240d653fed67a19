// A plain stand-in for Baidu map's BitmapDescriptor (an icon; nothing reads its resource here).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
