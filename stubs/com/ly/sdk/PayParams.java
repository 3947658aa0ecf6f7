/* Stand-in for the LY SDK host (not to be had here): what the game asks to pay. */
package com.ly.sdk;

public class PayParams {
    private String extAppData;

    public String getExtAppData() {
        return extAppData;
    }

    public void setExtAppData(String extAppData) {
        this.extAppData = extAppData;
    }
}
