/* Stand-in for the LY SDK host (not to be had here): a real-name check's result; nothing here reads it. */
package com.ly.sdk.verify;

public class LRealNameInfo {
}
