/*
 * Gson-mapped storage plan with a name, size, price, library limit, product id, team count,
 * external billing value and a feature bit mask read by isNoAdv and isPro.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

public class StoragePlanModel3 {

    /**
     * Bit flags tested against mFeatures: a mask of 3 makes both isNoAdv and isPro true, while 2
     * makes only isPro true.
     */
    public static final int FEATURE_NO_ADV = 1;
    public static final int FEATURE_PRO = 2;

    @SerializedName("name")
    public String mName;

    @SerializedName("size")
    public long mSize;

    @SerializedName("cur")
    public boolean mCurrent;

    @SerializedName("price")
    public int mPrice;

    @SerializedName("libs")
    public int mMaxLibs;

    @SerializedName("product")
    public String mProductId;

    @SerializedName("features")
    public int mFeatures;

    @SerializedName("team")
    public int mTeam;

    @SerializedName("ext_billing")
    public String extBilling;

    /**
     * Matches the exact, case-sensitive name FREE, so a null name is not free.
     */
    public boolean isFreePlan() {
        return "FREE".equals(mName);
    }

    public boolean isNoAdv() {
        return (mFeatures & FEATURE_NO_ADV) != 0;
    }
    public boolean isPro() {
        return (mFeatures & FEATURE_PRO) != 0;
    }

    public boolean isTeam() {
        return mTeam > 0;
    }

    public int getTeam() {
        return mTeam;
    }

    public String getExtBilling() {
        return extBilling;
    }
}
