/*
 * Gson-mapped storage summary of used and maximum space, quota names, slave users, plan, per-file
 * size limit, a desktop value, a feature int and a corporate flag, read through getters only.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

public class UserStorageModel3 {

    @SerializedName("used")
    private long mUsed;

    @SerializedName("max")
    private long mMax;

    @SerializedName("quotas")
    private Set<String> mQuotas = new HashSet<String>();

    @SerializedName("slave_users")
    private int mSlaveUsers;

    @SerializedName("plan")
    private String mPlan;

    @SerializedName("max_one_file_size")
    private long mMaxOneFileSize;

    @SerializedName("desktop")
    private String mDesktopVersion;

    @SerializedName("features")
    private int features;

    @SerializedName("corporate")
    private boolean corporate;

    public long getUsed() {
        return mUsed;
    }

    public long getMax() {
        return mMax;
    }

    /**
     * Returns the held set itself rather than a copy, so a caller's changes show in this object.
     */
    public Set<String> getQuotas() {
        return mQuotas;
    }

    /**
     * A plain difference with no clamping, so usage above the maximum gives a negative value; for
     * example, max 100 and used 120 give -20.
     */
    public long getFree() {
        return mMax - mUsed;
    }

    public int getSlaveUsers() {
        return mSlaveUsers;
    }

    public String getPlan() {
        return mPlan;
    }

    public long getMaxOneFileSize() {
        return mMaxOneFileSize;
    }

    public String getDesktopVersion() {
        return mDesktopVersion;
    }

    public int getFeatures() {
        return features;
    }

    public boolean isCorporate() {
        return corporate;
    }
}
