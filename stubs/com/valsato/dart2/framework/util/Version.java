/* Stand-in for the host framework's five-part application version. */
package com.valsato.dart2.framework.util;

import java.io.IOException;
import java.util.Arrays;

/**
 * A version of five numbers, e.g. 3.10.8.0.18, compared number by number.
 */
public final class Version implements Comparable<Version> {

    private static final int PARTS = 5;

    private final int[] numbers;

    public Version(int major, int minor, int micro, int patch, int build) {
        numbers = new int[] {major, minor, micro, patch, build};
    }

    /**
     * Reads one to five dot-separated numbers; missing trailing numbers are 0.
     *
     * @throws IOException if the text is null, empty or has more than five parts
     * @throws NumberFormatException if a part is not a number
     */
    public static Version parse(String text) throws IOException {
        if (text == null || text.trim().isEmpty()) {
            throw new IOException("Empty version");
        }
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length > PARTS) {
            throw new IOException("Version has more than " + PARTS + " parts: " + text);
        }
        int[] n = new int[PARTS];
        for (int i = 0; i < parts.length; i++) {
            n[i] = Integer.parseInt(parts[i]);
        }
        return new Version(n[0], n[1], n[2], n[3], n[4]);
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < PARTS; i++) {
            int c = Integer.compare(numbers[i], other.numbers[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && Arrays.equals(numbers, ((Version) obj).numbers);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(numbers);
    }

    @Override
    public String toString() {
        return numbers[0] + "." + numbers[1] + "." + numbers[2] + "." + numbers[3] + "." + numbers[4];
    }
}
