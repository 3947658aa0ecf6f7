/* Stand-in for the UC game SDK (outside code that can't be had here): events reach a subclass's @Subscribe methods. */
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
