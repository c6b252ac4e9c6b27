/*
 * Reads the default display's full pixel size, including the area taken by system bars, through
 * the window manager service.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * 设备信息工具类
 */
public final class Device {

    private Device() {
    }

    /**
     * 获取屏幕的真实尺寸（包含导航栏等系统装饰）
     *
     * @param context 上下文
     * @return 以像素为单位的宽高
     */
    public static Point getDisplayRealSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize fills the Point passed in rather than returning a new one.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
