package com.cymelia.gsdcysdvcytccft;

/**
 * Formats a player position or duration in milliseconds as "M:SS", or "H:MM:SS" from one hour on.
 */
public final class TimeFormatter {

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
