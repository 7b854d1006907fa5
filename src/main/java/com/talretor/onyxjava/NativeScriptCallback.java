package com.talretor.onyxjava;

/**
 * A capture's outcome as handed to a JavaScript caller.
 */
public interface NativeScriptCallback {

    void error(String message);

    void success(String value1, String value2, String value3, String value4, String value5,
                 double number1, double number2, double number3);
}
