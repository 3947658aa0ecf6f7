/* Stand-in for the UC game SDK (outside code that can't be had here): named call parameters. */
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}
