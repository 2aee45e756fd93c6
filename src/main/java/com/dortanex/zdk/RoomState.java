/*
 * Room condition values, with UNKNOWN alongside dirty, clean and inspected.
 */
package com.dortanex.zdk;

public enum RoomState {
    UNKNOWN,
    DIRTY,
    CLEAN,
    INSPECTED;
}
