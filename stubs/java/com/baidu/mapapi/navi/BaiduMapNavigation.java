// A plain stand-in for Baidu map's BaiduMapNavigation: hands a driving route to the Baidu map app
// as a baidumap:// view intent; a phone where no app takes that intent gets the exception.
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduMapNavigation {
    public static void openBaiduMapNavi(NaviParaOption option, Context context) throws BaiduMapAppNotSupportNaviException {
        Uri uri = Uri.parse("baidumap://map/direction?origin=" + option.startPoint.latitude + "," + option.startPoint.longitude
                + "&destination=" + option.endPoint.latitude + "," + option.endPoint.longitude
                + "&coord_type=bd09ll&mode=driving");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            throw new BaiduMapAppNotSupportNaviException("no app for " + uri);
        }
        context.startActivity(intent);
    }
}
