/*
 * A room id with its RoomState.
 */
package com.dortanex.zdk;

public interface Room {

    RoomState getRoomState();

    String getRoomId();
}
