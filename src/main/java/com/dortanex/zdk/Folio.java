/*
 * A billing folio split into numbered windows, each holding purchased items and tax lines, plus
 * the paid total and currency code. Amounts are longs, while tax percentages are doubles.
 */
package com.dortanex.zdk;

import java.util.Date;
import java.util.List;

public interface Folio {

    public interface TaxItem {
        String getName();

        long getAmount();

        double getPercentage();
    }

    public interface FolioItem {
        String getProductCode();

        String getDescription();

        long getUnitPrice();

        long getQuantity();

        Date getPurchasedAt();
    }

    public interface FolioWindow {
        long getWindowNumber();

        List<FolioItem> getFolioItems();

        List<TaxItem> getTaxItems();
    }

    List<FolioWindow> getWindows();

    long getPaidTotal();

    String getCurrencyCode();

}
