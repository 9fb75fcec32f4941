/*
 * Mutable holder reporting which of three buttons was chosen, the entered text and an integer
 * request code; phoneNumber is not set by the constructor and stays null until setPhoneNumber is
 * called.
 */
package com.synetro.android.events;

public class InputEnteredEvent {

    /**
     * Fields have package-private access, so classes in this package can read or write them
     * without going through the accessors.
     */
    InputEnteredAction inputEnteredAction;

    String input;

    /**
     * Passed through unchanged; nothing here checks its range.
     */
    int requestCode;

    String phoneNumber;

    public InputEnteredEvent(InputEnteredAction inputEnteredAction, String input, int requestCode) {
        this.inputEnteredAction = inputEnteredAction;
        this.input = input;
        this.requestCode = requestCode;
    }

    public InputEnteredAction getInputEnteredAction() {
        return inputEnteredAction;
    }

    public void setInputEnteredAction(InputEnteredAction inputEnteredAction) {
        this.inputEnteredAction = inputEnteredAction;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }


    /**
     * The trailing comma after the last constant is legal Java and adds no value.
     */
    public enum InputEnteredAction {
        NEGATIVE_BUTTON,
        NEUTRAL_BUTTON,
        POSITIVE_BUTTON,
    }

}
