/*
 * Mutable holder for two button-visibility flags, one for the post button and one for the plus
 * button.
 */
package com.synetro.android.events;

public class TogglePostButtonEvent {

    private boolean shouldHidePostButton;

    private boolean shouldShowPlusButton;

    /**
     * One-argument form leaves shouldShowPlusButton false by Java default, the same as passing
     * false to the two-argument form.
     */
    public TogglePostButtonEvent(boolean shouldHidePostButton) {
        this.shouldHidePostButton = shouldHidePostButton;
    }

    public TogglePostButtonEvent(boolean shouldHidePostButton, boolean shouldShowPlusButton) {
        this.shouldHidePostButton = shouldHidePostButton;
        this.shouldShowPlusButton = shouldShowPlusButton;
    }

    public boolean isShouldHidePostButton() {
        return shouldHidePostButton;
    }

    /**
     * The parameter is named shouldHide but it writes shouldHidePostButton.
     */
    public void setShouldHidePostButton(boolean shouldHide) {
        this.shouldHidePostButton = shouldHide;
    }

    public boolean isShouldShowPlusButton() {
        return shouldShowPlusButton;
    }

    public void setShouldShowPlusButton(boolean shouldShowPlusButton) {
        this.shouldShowPlusButton = shouldShowPlusButton;
    }

}
