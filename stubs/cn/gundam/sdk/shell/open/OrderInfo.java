/* Stand-in for the UC game SDK (outside code that can't be had here): what a pay call ordered. */
package cn.gundam.sdk.shell.open;

public class OrderInfo {
    private final String orderId;
    private final String cpOrderId;
    private final String amount;

    public OrderInfo(String orderId, String cpOrderId, String amount) {
        this.orderId = orderId;
        this.cpOrderId = cpOrderId;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "OrderInfo{orderId=" + orderId + ", cpOrderId=" + cpOrderId + ", amount=" + amount + "}";
    }
}
