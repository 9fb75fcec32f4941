/*
 * Mutable holder pairing note text with a double fontAspectRatio, both set at construction.
 */
package com.synetro.android.events;

public class NotePostedEvent {

    private String note;

    /**
     * Stored as passed with no range check, so zero, negative or NaN values are kept.
     */
    private double fontAspectRatio;

    public NotePostedEvent(String note, double fontAspectRatio) {
        this.note = note;
        this.fontAspectRatio = fontAspectRatio;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public double getFontAspectRatio() {
        return fontAspectRatio;
    }

    public void setFontAspectRatio(double fontAspectRatio) {
        this.fontAspectRatio = fontAspectRatio;
    }

}
