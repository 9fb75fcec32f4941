package com.synetro.android.utils;

import java.security.SecureRandom;

/**
 * Random keys for local records (unique ids of photos and videos, upload set ids).
 */
public class RandomGenerator {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int KEY_LENGTH = 24;
    private static final SecureRandom random = new SecureRandom();

    /**
     * A new 24 character alphanumeric key; two keys are practically never equal.
     */
    public static String generateRandomKey() {
        StringBuilder builder = new StringBuilder(KEY_LENGTH);
        for (int i = 0; i < KEY_LENGTH; i++) {
            builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return builder.toString();
    }
}
