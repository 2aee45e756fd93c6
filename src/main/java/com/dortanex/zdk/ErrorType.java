/*
 * An error handed to listeners, with a code, a message and a name.
 */
package com.dortanex.zdk;

public interface ErrorType {
    String getCode();
    String getMessage();
    String name();
}
