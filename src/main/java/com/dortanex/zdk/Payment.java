/*
 * Payment with zuid, currency, long total amount and verification URL.
 */
package com.dortanex.zdk;

public interface Payment {
    String getZuid();

    String getCurrency();

    long getTotalAmount();

    String getVerificationUrl();
}
