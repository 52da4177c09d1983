package com.ralmemex.domain;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Formats a calendar with a strftime-like format, the output side of EcDate.parseDate:
 * %Y year (4 digits), %y year (2 digits), %m month, %d day, %H hour, %M minute, %C second,
 * %L millisecond (3 digits), %b and %B the short and long month name, %% a percent sign.
 * Any other character is copied as it is.
 */
public class DateFormatter {

    private static final DateFormatSymbols SYMBOLS = new DateFormatSymbols(Locale.US);

    private final String format;

    public DateFormatter(String format) {
        this.format = format;
    }

    public String format(Calendar cal) {
        StringBuffer out = new StringBuffer();
        // A '%' as the last character has no directive after it and is copied as it is.
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char directive = format.charAt(++i);
            switch (directive) {
                case 'Y':
                    pad(out, cal.get(Calendar.YEAR), 4);
                    break;
                case 'y':
                    // Only the last two digits are kept, padded: 2005 gives "05", 2024 gives "24".
                    pad(out, cal.get(Calendar.YEAR) % 100, 2);
                    break;
                case 'm':
                    // Calendar months run from 0, so January, 0, prints as "01".
                    pad(out, cal.get(Calendar.MONTH) + 1, 2);
                    break;
                case 'd':
                    pad(out, cal.get(Calendar.DAY_OF_MONTH), 2);
                    break;
                case 'H':
                    pad(out, cal.get(Calendar.HOUR_OF_DAY), 2);
                    break;
                case 'M':
                    pad(out, cal.get(Calendar.MINUTE), 2);
                    break;
                case 'C':
                    pad(out, cal.get(Calendar.SECOND), 2);
                    break;
                case 'L':
                    pad(out, cal.get(Calendar.MILLISECOND), 3);
                    break;
                case 'b':
                    // The US symbols keep month names the same on every platform locale.
                    out.append(SYMBOLS.getShortMonths()[cal.get(Calendar.MONTH)]);
                    break;
                case 'B':
                    out.append(SYMBOLS.getMonths()[cal.get(Calendar.MONTH)]);
                    break;
                case '%':
                    out.append('%');
                    break;
                default:
                    // An unknown directive is kept whole, so "%Q" prints as "%Q".
                    out.append('%').append(directive);
                    break;
            }
        }
        return out.toString();
    }

    private static void pad(StringBuffer out, int value, int width) {
        String s = String.valueOf(value);
        // This pads to at least width digits and never cuts: pad 7 to 3 gives "007", while 12345
        // stays "12345".
        for (int i = s.length(); i < width; i++) {
            out.append('0');
        }
        out.append(s);
    }
}
