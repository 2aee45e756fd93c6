package com.telmerex.mobile.sdk.ak;

/** A deployed file's identity: its LC project and file id. */
public class FileId {

    private final long projectId;
    private final byte[] id;

    public FileId(long projectId, byte[] id) {
        this.projectId = projectId;
        // The array is kept as passed, so later changes to it show here.
        this.id = id;
    }

    public long getProjectId() {
        return projectId;
    }

    public byte[] getId() {
        return id;
    }
}
