/*
 * syncGenerate fills a char array of the requested length with characters picked uniformly from 36
 * letters and digits by one SecureRandom, held under the instance lock; length 0 gives an empty
 * string.
 */
package com.oracle.cie.common.util;

import java.security.SecureRandom;

/**
 * Makes random strings of upper-case letters and digits.
 */
public class RandomStringGenerator
{
    private static final char[] CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    private final SecureRandom _random = new SecureRandom();

    public synchronized String syncGenerate(int length)
    {
        char[] s = new char[length];
        for (int i = 0; i < length; i++)
        {
            s[i] = CHARS[_random.nextInt(CHARS.length)];
        }
        return new String(s);
    }
}
