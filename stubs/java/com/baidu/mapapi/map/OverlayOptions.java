// A plain stand-in for Baidu map's OverlayOptions: what an overlay is built from.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
