package com.brivilix.android.digitalkey;

import java.util.List;

/**
 * The room(s) of a reservation (Gson); empty until the hotel assigns one.
 */
public class RoomDetails {
    private String roomNo;
    /**
     * Null, not an empty list, when the answer has no roomList.
     */
    private List<String> roomList;

    public String getRoomNo() {
        return roomNo;
    }

    public List<String> getRoomList() {
        return roomList;
    }
}
