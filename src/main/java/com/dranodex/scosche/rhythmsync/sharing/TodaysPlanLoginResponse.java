package com.dranodex.scosche.rhythmsync.sharing;

import com.google.gson.annotations.SerializedName;

/**
 * Helper class for handling the response after login/accept is selected
 */

public class TodaysPlanLoginResponse {

    /**
     * The JSON key access_token maps to this field; it stays null if the key is absent.
     */
    @SerializedName("access_token")
    public String token;

    public String getToken() {
        return token;
    }

}
