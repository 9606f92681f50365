// Stand-in for the Honeywell AIDC SDK class of the same name, written for this project. It is not
// the real library. This stand-in has no hardware trigger, so it never sends one.
package com.honeywell.aidc;

public final class TriggerStateChangeEvent {

    private final boolean state;

    private TriggerStateChangeEvent(boolean state) {
        this.state = state;
    }

    /**
     * True while the trigger is pressed, false once it is released.
     */
    public boolean getState() {
        return state;
    }
}
