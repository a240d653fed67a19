// A plain stand-in for Baidu map's Marker (only the marker-click parameter type here).
package com.baidu.mapapi.map;

public class Marker {
}
