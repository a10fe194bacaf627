package com.esri.android.geotrigger.internal.util;

import java.security.SecureRandom;

/**
 * Generates short random ids that tag the log lines of one request.
 */
public final class RequestIds {
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RequestIds() {
    }

    /**
     * @param length the number of characters of the id
     *
     * @return a random id of lowercase letters and digits
     */
    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return sb.toString();
    }
}
