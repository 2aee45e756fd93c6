package com.dortanex.zdk;

/**
 * Unlike Folio, prices here are floats.
 */
public interface Price {
    float getTaxValue();

    float getTotalValue();

    String getISOCurrencyCode();
}
