/*
 * Holds process-wide state: a counter and whether the dark theme is active.
 */
package de.zallarex.video.tv.cast.browser.roku;

public class BrowserState extends MainActivity {

    public static int counter = 0;

    public static class Theme {
        static boolean dark;
    }

}
