/*
 * Estimates available memory in bytes by scanning /proc/meminfo for a named entry. It prefers the
 * kernel's MemAvailable figure and otherwise approximates from MemFree plus Cached.
 */
package com.quanozo.saassdk;

import java.io.BufferedReader;
import java.io.FileReader;

public class MemoryUtils {

    /**
     * Get the estimated available memory.
     */
    static long getAvailableMemory() {
        long availableBytes = readMemInfo("MemAvailable");
        // readMemInfo returns -1 when the key is absent or the read fails, so -1 selects the
        // fallback.
        if (availableBytes != -1) {
            return availableBytes;
        }
        long memFreeBytes = readMemInfo("MemFree");
        long cachedMemBytes = readMemInfo("Cached");
        // Example: MemFree 100 MB plus Cached 300 MB gives 400 MB, and 90% of that is 360 MB.
        return (memFreeBytes + cachedMemBytes) * 9 / 10; // fall back to 90% of free plus cached memory
    }

    /**
     * Returns the value of the first meminfo line containing key, converted from kilobytes to
     * bytes, or -1 on any failure.
     */
    private static long readMemInfo(String key) {
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 4096);
            String line;
            do {
                line = reader.readLine();
            } while (line != null && !line.contains(key));
            reader.close();
            if (line == null) {
                return -1;
            }
            // A line such as "MemAvailable:   123456 kB" splits into name, number and unit, so
            // tokens[1] is the number 123456 in kilobytes.
            String[] tokens = line.split("\\s+");
            long sizeInKiloBytes = Long.valueOf(tokens[1]);
            return sizeInKiloBytes * 1024;

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
