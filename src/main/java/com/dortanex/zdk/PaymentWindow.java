/*
 * Mutable pair of a window number and a sum, passed as a list to Reservation.registerPayment.
 */
package com.dortanex.zdk;

public class PaymentWindow {

    private long sum;
    private long windowNumber;

    /**
     * The window number comes first, then the sum.
     */
    public PaymentWindow(long windowNumber, long sum) {
        this.windowNumber = windowNumber;
        this.sum = sum;
    }

    public long getSum() {
        return sum;
    }

    public long getWindowNumber() {
        return windowNumber;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }

    public void setWindowNumber(long windowNumber) {
        this.windowNumber = windowNumber;
    }
}
