// Stand-in for com.github.smarteist:autoimageslider (not served by any registry here): the page transform animation (the stand-in pages with the plain slide).
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
