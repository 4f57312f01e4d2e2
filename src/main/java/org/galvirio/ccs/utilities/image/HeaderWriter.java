/*
 * Rounds a Float value by formatting it with the line's FORMAT under Locale.ROOT, whose '.'
 * decimal point parseDouble reads back; %.2f turns 1.23456 into 1.23.
 */
package org.galvirio.ccs.utilities.image;

import java.util.Locale;

/**
 * Prepares header values for writing.
 */
public class HeaderWriter {

    /** Rounds value through the line's FORMAT; a line without one leaves it unchanged. */
    public static double formatDouble(double value, HeaderSpecification.HeaderLine line) {
        String format = line.getFormat();
        return format == null ? value : Double.parseDouble(String.format(Locale.ROOT, format, value));
    }
}
