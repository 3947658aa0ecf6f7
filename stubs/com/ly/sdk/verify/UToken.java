/* Stand-in for the LY SDK host (not to be had here): an authenticated login. */
package com.ly.sdk.verify;

public class UToken {
    private final String sdkUserID;
    private final String token;

    public UToken(String sdkUserID, String token) {
        this.sdkUserID = sdkUserID;
        this.token = token;
    }

    public String getSdkUserID() {
        return sdkUserID;
    }

    @Override
    public String toString() {
        return "UToken{sdkUserID=" + sdkUserID + ", token=" + token + "}";
    }
}
