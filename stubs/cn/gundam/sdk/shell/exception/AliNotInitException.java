/* Stand-in for the UC game SDK (outside code that can't be had here). */
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
    public AliNotInitException(String message) {
        super(message);
    }
}
