package com.synetro.android.events;

/**
 * Carries the top position, in pixels, of the scrolled content so the banner can follow it.
 */
public class ContentScrollEvent {

    private int top;

    public ContentScrollEvent(int top) {
        this.top = top;
    }

    public int getTop() {
        return top;
    }

}
