/*
 * Part of the stand-in for the JavaScript runtime host (see Runtime): lets the runtime reach
 * the Java equals and hashCode of an object whose JavaScript side overrides them.
 */
package com.pelmeria;

public interface NativeScriptHashCodeProvider {

    boolean equals__super(Object other);

    int hashCode__super();
}
