/*
 * Reports whether payment is tokenized, as a nullable Boolean.
 */
package com.dortanex.zdk;

public interface PaymentInfo {

    Boolean getIsTokenized();
}
