package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;
import com.dortanex.sdk.internal.Utils;

import java.util.Currency;
import java.util.Locale;

/**
 * Value object read from JSON; a no-arg instance is a zero price in the default locale's currency
 * (no currency code when the default locale names no country with a currency, e.g. "en").
 */
public class Price implements com.dortanex.zdk.Price {
    public static final Price EMPTY = new Price();

    @SerializedName("price")
    private final Float price;
    @SerializedName("tax")
    private final Float tax;
    @SerializedName("iso_currency_code")
    private final String iso_currency_code;

    public Price() {
        price = 0.0f;
        tax = 0.0f;
        String code = null;
        try {
            code = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (NullPointerException | IllegalArgumentException e) {
            // the default locale has no country, or one without a currency
        }
        iso_currency_code = code;
    }

    public float asNumber() {
        return Utils.getNative(price, -1.0f);
    }

    public String asString() {
        // A zero or missing price formats as an empty string, not "0.00", so callers can hide it.
        return price != null && price != 0
                ? String.format(Locale.getDefault(), "%.2f %s", price, iso_currency_code)
                : "";
    }

    public Currency currency() {
        try {
            return Currency.getInstance(iso_currency_code);
        } catch (NullPointerException | IllegalArgumentException e) {
            return Currency.getInstance(Locale.getDefault());
        }
    }

    @Override
    public String getISOCurrencyCode() {
        return iso_currency_code;
    }

    @Override
    public float getTaxValue() {
        return tax();
    }

    @Override
    public float getTotalValue() {
        return asNumber();
    }

    public float tax() {
        return Utils.getNative(tax, -1.0f);
    }

    public Price(float price, float tax, String iso_currency_code) {
        this.price = price;
        this.tax = tax;
        this.iso_currency_code = iso_currency_code;
    }
}
