/*
 * Holds a currency amount as a DomainFloat value and formats it through strfmon. All formatting
 * uses one shared static DecimalFormat, created from the default locale's currency instance on
 * first use and given a fixed pattern for some locales. strfmon is static synchronized because
 * each conversion rewrites that format's symbols, pattern and digit limits. Before returning, it
 * restores the symbol, pattern and integer-digit limit.
 */
package com.ralmemex.domain;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Currency domain.
 */
public final class DomainCurrency extends DomainFloat {

    static final long serialVersionUID = 3175130839095537809L;

    /**
     * Created lazily by getDecimalFormat; the default locale is read only then, so a later locale
     * change does not alter it.
     */
    private static DecimalFormat format = null;

    public DomainCurrency() {}

    /**
     * Used by copy, which thus returns a new object with the same value.
     */
    private DomainCurrency(DomainCurrency dc) {
        this(dc.getValue());
    }

    public DomainCurrency(double value) {
        super(value);
    }

    public DomainCurrency(DomainEnvironment _env, String s) {
        super(_env, s);
    }

    public DomainCurrency(DomainEnvironment _env, DomainString s) {
        super(_env, s);
    }

    public DomainCurrency(DomainCurrency[] values, int index) {
        super(values, index);
    }

    public DomainVariable copy() {
        return new DomainCurrency(this);
    }

    /**
     * Sets the value and returns this instance, so calls can be chained.
     */
    public DomainCurrency setValueC(double value) {
        this.value = value;
        return this;
    }

    /**
     * The default specification has no currency symbol, no parentheses, no grouping and two
     * fraction digits; under the US pattern 1234.5 prints as "1234.50".
     */
    public String toString() {
        return strfmon("%!+^n", value);
    }

    public String toString(String fmtString) {
        return strfmon(fmtString, value);
    }

    public static String toString(double d) {
        return strfmon("%!+^n", d);
    }

    /**
     * Its only caller is strfmon, so creation happens under strfmon's lock.
     */
    private static DecimalFormat getDecimalFormat() {
        if (format == null) {
            format = (DecimalFormat)NumberFormat.getCurrencyInstance();
            SetCurrencyFormatToOracle8default(format);
        }
        return format;
    }

    /**
     * Replaces the pattern for the listed locales only; any other locale keeps the platform's
     * currency pattern. A pattern with a ';' part, as for the US, puts negatives in parentheses
     * unless strfmon strips them.
     */
    private static void SetCurrencyFormatToOracle8default(DecimalFormat format) {
        Locale currentLocale = Locale.getDefault();
        if (currentLocale.equals(Locale.CANADA)) {
            format.applyPattern("\u00A4#,##0.00");
        } else if (currentLocale.equals(Locale.CANADA_FRENCH)) {
            format.applyPattern("#,##0.00 \u00A4;(#,##0.00\u00A4)");
        } else if (currentLocale.equals(Locale.CHINA)) {
            format.applyPattern("\u00A4#,##0.00");
        } else if (currentLocale.equals(Locale.FRANCE)) {
            format.applyPattern("#,##0.00 \u00A4");
        } else if (currentLocale.equals(Locale.GERMANY)) {
            format.applyPattern("#,##0.00 \u00A4");
        } else if (currentLocale.equals(Locale.ITALY)) {
            format.applyPattern("\u00A4 #,##0.00");
        } else if (currentLocale.equals(Locale.JAPAN)) {
            format.applyPattern("\u00A4#,##0");
        } else if (currentLocale.equals(Locale.KOREA)) {
            format.applyPattern("\u00A4#,##0");
        } else if (currentLocale.equals(Locale.PRC)) {
            format.applyPattern("\u00A4#,##0.00");
        } else if (currentLocale.equals(Locale.TAIWAN)) {
            format.applyPattern("\u00A4#,##0.00");
        } else if (currentLocale.equals(Locale.UK)) {
            format.applyPattern("\u00A4#,##0.00");
        } else if (currentLocale.equals(Locale.US)) {
            format.applyPattern("\u00A4#,##0.00;(\u00A4#,##0.00)");
        }
    }

    /**
     * Format a double into a currency string, loosely following the rules
     * of the C function strfmon().
     * <p>
     * The semantics of the conversion specification are :
     * <blockquote><table>
     * <tr><td>%</td><td>Introduces the conversion specification</td></tr>
     *   <tr><td>=*</td><td>If present the next character is used as the fill
     *   (default is ' ')</td></tr>
     *   <tr><td>^</td><td>If present the output is not grouped</td></tr>
     *   <tr><td>(</td><td>If present the parentheses of the locale's negative
     *   pattern are kept</td></tr>
     *   <tr><td>+</td><td>If present the parentheses are removed from the
     *   pattern (default)</td></tr>
     *   <tr><td>!</td><td>If present no currency symbol is included in the
     *    output</td></tr>
     *   <tr><td>-</td><td>If present left alignment is requested</td></tr>
     *   <tr><td>digits or #digits</td><td>If present specifies a maximum width
     *   for the integer part</td></tr>
     *   <tr><td>.right</td><td>If present specifies the number of fraction
     *   digits (default 2)</td></tr>
     *   <tr><td>i</td><td>Uses the international currency symbol</td></tr>
     *   <tr><td>n</td><td>Uses the local currency symbol</td></tr>
     *   <tr><td>%%</td><td>prints one %</td></tr>
     * </table></blockquote>
     *
     * @param  fmt  the format specifier for the currency string
     * @param  value  the double valued quantity to be converted.
     * @return a String containing the formatted value
     */
    protected static synchronized String strfmon(String fmt,
                                                 double value) {
        // Initialise to common defaults
        char fillChar = 0;
        // posSignStyle becomes true at each conversion and stays so unless '(' appears; a later
        // '+' turns it back on.
        boolean suppressCurrency = false;
        boolean posSignStyle = false;
        boolean intl = false;
        int rightPrec = 2;
        // -1 means no integer-digit limit is applied.
        int leftPrec = -1;

        DomainString buffer = new DomainString(47);

        DecimalFormatSymbols symbols = getDecimalFormat().
            getDecimalFormatSymbols();

        // Captured so each conversion can start from these defaults and the format can be reset at
        // the end.
        String defaultCurrencySymbol = symbols.getCurrencySymbol();
        String defaultPattern = format.toPattern();
        int defaultIntegerDigits = format.getMaximumIntegerDigits();

        // Parse the conversion specification
        char[] fmtBuffer = fmt.toCharArray();

        int fmtIndex = 0;
        while (fmtIndex < fmtBuffer.length) {
            if (fmtBuffer[fmtIndex] == '%') {
                fmtIndex++;
                // For "%%" this test fails and the copy below writes the second '%' and steps past
                // it.
                if (fmtBuffer[fmtIndex] != '%') {
                    posSignStyle = true;
                    fillChar = ' ';
                    boolean dontGroup = false;
                    suppressCurrency = false;
                    boolean alignLeft = false;
                    intl = false;

                    // Flags may come in any order and repeat, the last one winning, so "%(+n"
                    // keeps parentheses removed.
                    while (true) {
                        char nextChar = fmtBuffer[fmtIndex++];
                        switch (nextChar) {
                            case '=':
                                if (fmtBuffer[fmtIndex] != 0) {
                                    fillChar = fmtBuffer[fmtIndex++];
                                }
                                continue;
                            case '^':
                                dontGroup = true;
                                continue;
                            case '(':
                                posSignStyle = false;
                                continue;
                            case '+':
                                posSignStyle = true;
                                continue;
                            case '!':
                                suppressCurrency = true;
                                continue;
                            case '-':
                                alignLeft = true;
                                continue;
                        }

                        // No more flags; step back so the precision is parsed next
                        fmtIndex--;
                        break;
                    }

                    // Get left precision if present
                    if (Character.isDigit(fmtBuffer[fmtIndex])) {
                        int begin = fmtIndex;
                        while (Character.isDigit(fmtBuffer[fmtIndex])) {
                            fmtIndex++;
                        }
                        leftPrec = DomainInteger.parseInt(new DomainString(fmtBuffer,
                            begin, fmtIndex - begin), 10);
                    }

                    if (fmtBuffer[fmtIndex] == '#') {
                        fmtIndex++;
                        int begin = fmtIndex;
                        while (Character.isDigit(fmtBuffer[fmtIndex])) {
                            fmtIndex++;
                        }
                        leftPrec = DomainInteger.parseInt(new DomainString(fmtBuffer,
                            begin, fmtIndex - begin), 10);
                    }

                    // Get right precision if present
                    if (fmtBuffer[fmtIndex] == '.') {
                        fmtIndex++;
                        int begin = fmtIndex;
                        while (Character.isDigit(fmtBuffer[fmtIndex])) {
                            fmtIndex++;
                        }
                        rightPrec = DomainInteger.parseInt(new DomainString(fmtBuffer,
                            begin, fmtIndex - begin), 10);
                    }

                    // Parse format
                    boolean loop = true;
                    // Only 'i' and 'n' complete a conversion; any other character here stops
                    // parsing, so that character and the rest of fmt are not copied to the output.
                    switch (fmtBuffer[fmtIndex]) {
                        case 'i':
                            intl = true;
                            fmtIndex++;
                            break;

                        case 'n':
                            intl = false;
                            fmtIndex++;
                            break;

                        default:
                            loop = false;
                            break;
                    }

                    if (!loop) {
                        break;
                    }

                    // Now format number, from the shared symbol and pattern that an earlier
                    // conversion may have changed
                    symbols.setCurrencySymbol(defaultCurrencySymbol);
                    format.setDecimalFormatSymbols(symbols);
                    format.applyPattern(defaultPattern);
                    format.setGroupingUsed(!dontGroup);
                    if (leftPrec != -1) {
                        format.setMaximumIntegerDigits(leftPrec);
                    }
                    format.setMaximumFractionDigits(rightPrec);
                    format.setMinimumFractionDigits(rightPrec);
                    if (suppressCurrency) {
                        symbols.setCurrencySymbol("");
                        format.setDecimalFormatSymbols(symbols);
                    } else if (intl) {
                        symbols.setCurrencySymbol(symbols.
                            getInternationalCurrencySymbol() + " ");
                        format.setDecimalFormatSymbols(symbols);
                    }

                    // Stripping '(' and ')' from the pattern leaves its ';' part without them, so
                    // negative amounts are not enclosed in parentheses.
                    if (posSignStyle) {
                        char[] patternChars = format.toPattern().toCharArray();
                        DomainString patternBuffer = new DomainString(patternChars.length);
                        for (int i = 0; i < patternChars.length; i++) {
                            if (patternChars[i] != '(' && patternChars[i] != ')') {
                                patternBuffer.append(patternChars[i]);
                            }
                        }
                        format.applyPattern(patternBuffer.toString());
                    }

                    buffer.append(format.format(value));
                    // Resumes the scan at the character after the conversion.
                    continue;
                }
            }
            buffer.append(fmtBuffer[fmtIndex]);
            fmtIndex++;
        }
        // Resets the shared format so the next call starts again from the locale's pattern and
        // symbol.
        symbols.setCurrencySymbol(defaultCurrencySymbol);
        format.setDecimalFormatSymbols(symbols);
        format.applyPattern(defaultPattern);
        format.setMaximumIntegerDigits(defaultIntegerDigits);
        return buffer.toString();
    }

    /**
     * Builds a value from element index of values, which must be a DomainCurrency array for the
     * cast.
     */
    public DomainVariable getNewInstance(DomainVariable[] values, int index) {
        return new DomainCurrency((DomainCurrency[])values, index);
    }

}
