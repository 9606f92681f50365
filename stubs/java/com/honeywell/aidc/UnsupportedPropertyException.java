// Stand-in for the Honeywell AIDC SDK class of the same name, written for this project. It is not
// the real library.
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {

    UnsupportedPropertyException(String message) {
        super(message);
    }
}
