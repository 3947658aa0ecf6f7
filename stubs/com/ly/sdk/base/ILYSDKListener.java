/* Stand-in for the LY SDK host (not to be had here): what a plug-in hears from the host. */
package com.ly.sdk.base;

import com.ly.sdk.verify.LRealNameInfo;
import com.ly.sdk.verify.UToken;

public interface ILYSDKListener {
    void onResult(int code, String msg);

    void onLoginResult(String data);

    void onSwitchAccount();

    void onSwitchAccount(String data);

    void onLogout();

    void onAuthResult(UToken uToken);

    void onLoginSuccess();

    void onExit(int code);

    void onRealNameResult(LRealNameInfo realNameInfo);
}
