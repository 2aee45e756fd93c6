/*
 * Read-only status code, type, name and description of an item.
 */
package com.dortanex.zdk;

public interface CommonInfo {
    Integer getStatus();

    String getType();

    String getName();

    String getDescription();
}
