/*
 * Holds the app's color palette as opaque ARGB ints. Each one is parsed once from a #RRGGBB string
 * when the class first loads, so callers read fields instead of parsing again.
 */
package chiu.hyatt.diningofferstw.model;

import android.graphics.Color;

public class HColor {
    /**
     * For six-digit strings, Color.parseColor sets alpha to FF, so #434a54 becomes 0xFF434A54. An
     * invalid string would throw during class loading.
     */
    public static final int black = Color.parseColor("#434a54");
    public static final int blue = Color.parseColor("#4779d1");
    public static final int bluelight = Color.parseColor("#3A8BFF");
    public static final int sexWoman = Color.parseColor("#e74c3c");
    public static final int sexMan = Color.parseColor("#3498db");
    public static final int sexUnknown = Color.parseColor("#7f8c8d");

    // 正面、興奮、喜悅
    public static final int positive = Color.parseColor("#26C281");
    // 負面、恐懼、傷心
    public static final int negative = Color.parseColor("#6C7A89");
    // 中立、觀察
    public static final int neutral = Color.parseColor("#264348");

    //橙
    public static final int orange = Color.parseColor("#dc944b");
    //橙暗
    public static final int orangedark = Color.parseColor("#cd7b28");
    //紅
    public static final int red = Color.parseColor("#bd271a");
    //紅
    public static final int redlight = Color.parseColor("#ed5565");
    //綠色
    public static final int green = Color.parseColor("#78aca4");
    //綠色
    public static final int greenlight = Color.parseColor("#a0d468");
    // 藍綠
    public static final int greenblue = Color.parseColor("#52808c");
    //紫色
    public static final int purple = Color.parseColor("#6251a2");
    //紫紅色
    public static final int purplered = Color.parseColor("#9c5377");

    // 灰色
    public static final int graylight = Color.parseColor("#EBEBEB");
    /**
     * graylight and gray are separate shades, the first light and the second dark.
     */
    public static final int gray = Color.parseColor("#656565");

    // 核心主題色
    public static final int primary = Color.parseColor("#BB1121");

    // Bar Chart
    public static final int barhighlight = Color.parseColor("#0f81fc");
    /**
     * bar has the same value as gray, so the two compare equal as ints even though they are
     * separate fields.
     */
    public static final int bar = Color.parseColor("#656565");
}
