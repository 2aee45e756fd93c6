/*
 * Deposit amount and paid total as longs, with their currency code.
 */
package com.dortanex.zdk;

public interface DepositInfo {

    long getDepositAmount();

    long getPaidTotal();

    String getCurrencyCode();

}
