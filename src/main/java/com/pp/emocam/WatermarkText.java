/*
 * Formats the current time as year/month/day hours:minutes in 24-hour form. Locale.US keeps the
 * digits ASCII whatever the device locale is.
 */
package com.pp.emocam;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The date text of a photo's date watermark. */
public class WatermarkText {
    public static String getText() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
    }
}
