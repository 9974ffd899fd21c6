// Stand-in for the IndicatorSeekBar library's drag report (see IndicatorSeekBar).
package com.warkiz.widget;

/**
 * Only int progress here. The library's version also holds progressFloat and fromUser.
 */
public class SeekParams {
    public final int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
