/*
 * Pairs a field number with a right code, stored under the short JSON keys n and r.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * Right on one field: 0 invisible, 1 read-only.
 */
public class FieldRightModel3 implements Serializable {

    @SerializedName("n")
    public int mNumber;

    @SerializedName("r")
    private int mRight;

    public FieldRightModel3(int number, int right) {
        mNumber = number;
        mRight = right;
    }

    public int getRight() {
        return mRight;
    }

    /**
     * Changing the right changes equals and hashCode, so do not change an instance in place while
     * it sits in a HashSet or serves as a HashMap key.
     */
    public void setRight(int right) {
        mRight = right;
    }

    /**
     * Equal only when both number and right match, e.g. (3, 1) equals (3, 1) but not (3, 0);
     * hashCode uses the same two values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldRightModel3)) return false;
        FieldRightModel3 that = (FieldRightModel3) o;
        return mNumber == that.mNumber && mRight == that.mRight;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mNumber, mRight);
    }
}
