/*
 * Wraps a BigDecimal. add and multiply return new BigDecimals and leave this value unchanged. Two
 * string forms are offered: a fixed two-place plain number and a currency string.
 */
package com.tornelia.icedroidplus.core.global.domain;

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * An amount of money (or a rate, for tax and fees) kept exactly as a BigDecimal.
 */
public class Money {

    public BigDecimal value;

    public Money() {
        value = BigDecimal.ZERO;
    }

    /** Throws NumberFormatException for text that is no number. */
    public Money(String value) {
        // Surrounding spaces are trimmed, so " 12.5 " is accepted; null text throws.
        this.value = new BigDecimal(value.trim());
    }

    public Money(BigDecimal value) {
        this.value = value;
    }

    /**
     * Returns the sum and does not change this Money.
     */
    public BigDecimal add(Money money) {
        return value.add(money.value);
    }

    public BigDecimal add(BigDecimal amount) {
        return value.add(amount);
    }

    public BigDecimal multiply(Money money) {
        return value.multiply(money.value);
    }

    /** Plain decimal with two places, e.g. "12.50", as the ICS order XML takes it. */
    public String toExactString() {
        // HALF_UP: 12.345 becomes "12.35" and 12.5 becomes "12.50"; toPlainString avoids exponent
        // notation.
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The amount in the hotel's currency (settings' currency_code, USD before settings load), e.g. "$12.50". */
    public String toCurrencyString() {
        String code = GlobalSettings.getInstance().currencyCode;
        NumberFormat format = NumberFormat.getCurrencyInstance(GlobalSettings.getInstance().getLocale());
        // A null currency code falls back to USD; a code that is not ISO 4217 makes
        // Currency.getInstance throw.
        format.setCurrency(Currency.getInstance(code != null ? code : "USD"));
        return format.format(value);
    }
}
