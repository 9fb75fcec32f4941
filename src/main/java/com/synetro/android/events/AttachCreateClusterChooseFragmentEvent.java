/*
 * Mutable holder for one shouldShowManySpacesText flag, set at construction; the getter keeps the
 * is-prefix in front of the full field name, giving isShouldShowManySpacesText.
 */
package com.synetro.android.events;

public class AttachCreateClusterChooseFragmentEvent {

    private boolean shouldShowManySpacesText;

    public AttachCreateClusterChooseFragmentEvent(boolean shouldShowManySpacesText) {
        this.shouldShowManySpacesText = shouldShowManySpacesText;
    }

    public boolean isShouldShowManySpacesText() {
        return shouldShowManySpacesText;
    }

    public void setShouldShowManySpacesText(boolean shouldShowManySpacesText) {
        this.shouldShowManySpacesText = shouldShowManySpacesText;
    }

}
