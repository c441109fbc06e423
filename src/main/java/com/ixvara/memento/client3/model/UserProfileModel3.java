/*
 * Holds the user name Gson reads from the username key, exposed read-only.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserProfileModel3 implements Serializable {

    @SerializedName("username")
    private String mUsername;

    public String getUsername() {
        return mUsername;
    }
}
