package com.telmerex.mobile.sdk.ak;

/** A file's identity before it is deployed: its LC project and the name of its file definition. */
public class FileDefinitionName {

    private final long projectId;
    private final String name;

    /**
     * The same pair (project and name) that Deployment.isSameFile compares for files without a
     * file id.
     */
    public FileDefinitionName(long projectId, String name) {
        this.projectId = projectId;
        this.name = name;
    }

    public long getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }
}
