/*
 * Mutable holder for one shouldHide flag; the constructor assigns it through setShouldHide rather
 * than directly.
 */
package com.synetro.android.events;

public class ScrollEvent {

    private boolean shouldHide;

    public ScrollEvent(boolean shouldHide) {
        this.setShouldHide(shouldHide);
    }

    public boolean isShouldHide() {
        return shouldHide;
    }

    public void setShouldHide(boolean shouldHide) {
        this.shouldHide = shouldHide;
    }

}
