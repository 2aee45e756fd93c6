package com.oblevex.justinmobile.obscured;

/** State of the GATT link, shared by the service that owns the link and the command using it. */
public class ConnectionState {

    private volatile boolean connected;
    private volatile boolean ready;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
