/*
 * A door with a zuid identifier and a title.
 */
package com.dortanex.zdk;

public interface Door {
    String getZuid();
    String getTitle();
}
