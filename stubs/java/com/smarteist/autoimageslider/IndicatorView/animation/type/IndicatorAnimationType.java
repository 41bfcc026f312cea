// Stand-in for com.github.smarteist:autoimageslider (not served by any registry here): the page indicator's animation (the stand-in's indicator does not animate).
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    WORM
}
