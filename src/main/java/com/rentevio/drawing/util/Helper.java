/*
 * Static drawing helpers: dp and px conversion with the system display density, #AARRGGBB
 * formatting and parsing of colors, and centering a rectangle to another rectangle's aspect ratio.
 */
package com.rentevio.drawing.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.annotation.ColorInt;

/**
 * 绘制辅助类
 */
public class Helper {
	/**
	 * 点的抖动尺寸
	 */
	public static final float POINT_DITHER_SIZE = convertDpToPixels(1);

	/**
	 * 将当前点的dp单位向px单位转换
	 * 
	 * @param dp
	 *            {@link Resources#getDisplayMetrics()}
	 * @return 返回px
	 */
	public static float convertDpToPixels(float dp) {
		// Uses the system-wide density rather than a particular Context's; at density 2.0, 1 dp
		// gives 2 px.
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return dp * scale;
	}

	/**
	 * 将点px转换为dp
	 * 
	 * @param px
	 *            {@link Resources#getDisplayMetrics()}
	 * @return 返回dp
	 */
	public static float convertPixelsToDp(float px) {
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return px / scale;
	}

	/**
	 * 将颜色转为#AARRGGBB形式的字符串
	 */
	public static String colorString(@ColorInt int color) {
		int a = Color.alpha(color), r = Color.red(color), g = Color.green(color), b = Color.blue(color);
		// Each channel is padded to two lowercase hex digits, so alpha 255, red 0, green 128, blue
		// 10 gives #ff00800a.
		return "#" + (a > 15 ? Integer.toHexString(a) : "0" + Integer.toHexString(a)) + (r > 15 ? Integer.toHexString(r) : "0" + Integer.toHexString(r)) + (g > 15 ? Integer.toHexString(g) : "0" + Integer.toHexString(g)) + (b > 15 ? Integer.toHexString(b) : "0" + Integer.toHexString(b));
	}

	/**
	 * 将字符串颜色描述转换成颜色值。字符串必须以#开头，后面加6或8为的十六进制数 如：<br/>
	 * #00FF00 表示绿色（不透明）<br/>
	 * #FF0000FF 表示蓝色（不透明）
	 * 
	 * @return 返回字符串所代表的颜色
	 */
	public static int parseColor(String color) {
		// Color.parseColor throws IllegalArgumentException for strings it cannot parse.
		return Color.parseColor(color);
	}

	/**
	 * 按<tt>outter</tt>的宽高比将<tt>inner</tt>矩形居中收缩
	 * 
	 * @param inner
	 *            要转换的内部矩形，会被直接修改并返回
	 * @param outter
	 *            提供宽高比的矩形
	 */
	public static RectF resizeFrame(RectF inner, RectF outter) {
		float radioIn = inner.width() / inner.height(), radioOut = outter.width() / outter.height();
		float outW, outH;
		// A wider inner rectangle keeps its height and is narrowed; otherwise it keeps its width
		// and is shortened. For example, inner 200x100 against a square outer becomes 100x100,
		// inset 50 on the left and right.
		if (radioIn > radioOut) {
			outH = inner.height();
			outW = inner.height() * radioOut;
		} else {
			outW = inner.width();
			outH = inner.width() / radioOut;
		}
		float dx = inner.width() - outW, dy = inner.height() - outH;
		// Both branches yield a size no larger than inner, so dx and dy are never negative and the
		// inset only shrinks.
		if (dx > 0 || dy > 0) {
			inner.inset(dx / 2f, dy / 2f);
		}
		return inner;
	}

}
