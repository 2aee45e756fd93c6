/*
 * Description, name, status and type filled by Gson and exposed through
 * com.dortanex.zdk.CommonInfo, with value equality over all four fields.
 */
package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class CommonInfo implements com.dortanex.zdk.CommonInfo {
    @SerializedName("description")
    private final String description = null;

    @SerializedName("name")
    private final String name = null;

    @SerializedName("status")
    private final Integer status = null;

    @SerializedName("type")
    private final String type = null;

    /**
     * Equal only to an object of exactly this class with the same four values, where null matches
     * null; a subclass instance never compares equal because of the getClass check.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CommonInfo commonInfo = (CommonInfo) obj;
        if (!Objects.equals(description, commonInfo.description)) {
            return false;
        }
        if (!Objects.equals(name, commonInfo.name)) {
            return false;
        }
        if (!Objects.equals(status, commonInfo.status)) {
            return false;
        }
        if (!Objects.equals(type, commonInfo.type)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same four fields that equals compares, so equal instances share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(description, name, status, type);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Integer getStatus() {
        return status;
    }

    @Override
    public String getType() {
        return type;
    }
}
