/*
 * Forwards the error and success calls of the com.talretor.onyxjava NativeScriptCallback interface
 * to Runtime.callJSMethod by name, after the constructor has registered the instance with Runtime.
 */
package com.pelmeria.gen.com.dft.onyxjava;

import com.pelmeria.Runtime;

public class NativeScriptCallback implements com.talretor.onyxjava.NativeScriptCallback {
	public NativeScriptCallback(){
		super();

		Runtime.initInstance(this);
	}

	public void error(java.lang.String message) {
		java.lang.Object[] args = new Object[1];
		args[0] = message;
		Runtime.callJSMethod(this, "error", void.class, args);
	}

	public void success(java.lang.String value1, java.lang.String value2, java.lang.String value3, java.lang.String value4, java.lang.String value5, double number1, double number2, double number3) {
		java.lang.Object[] args = new Object[8];
		args[0] = value1;
		args[1] = value2;
		args[2] = value3;
		args[3] = value4;
		args[4] = value5;
		// The three doubles are autoboxed to Double objects in slots 5 to 7, after the five
		// strings.
		args[5] = number1;
		args[6] = number2;
		args[7] = number3;
		Runtime.callJSMethod(this, "success", void.class, args);
	}

}
