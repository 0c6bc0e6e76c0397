/*
 * A Callable that scans the zip at apkPath and maps each properties entry's identifier to its
 * version. It returns an empty map when the path is null, not a file, or not readable as a zip.
 */
package io.fabric.sdk.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the kit descriptions (fabric/*.properties) packed in the APK: identifier to version.
 */
final class PackageCodePathReader implements Callable<Map<String, String>> {
    private final String apkPath;

    PackageCodePathReader(String apkPath) {
        this.apkPath = apkPath;
    }

    @Override
    public Map<String, String> call() {
        Map<String, String> kits = new HashMap<>();
        // A null path or a directory returns the empty map without opening anything.
        if (apkPath == null || !new File(apkPath).isFile()) {
            return kits;
        }
        // try-with-resources closes the zip even when a read fails partway.
        try (ZipFile apk = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // fabric/a.properties and fabric/sub/b.properties both match; fabric/a.txt and
                // other/a.properties do not.
                if (entry.getName().startsWith("fabric/") && entry.getName().endsWith(".properties")) {
                    Properties properties = new Properties();
                    try (InputStream in = apk.getInputStream(entry)) {
                        properties.load(in);
                    }
                    // Entries without fabric-identifier are skipped. Those without fabric-version
                    // are kept with a null value. A later entry with the same identifier replaces
                    // the earlier one.
                    String identifier = properties.getProperty("fabric-identifier");
                    if (identifier != null) {
                        kits.put(identifier, properties.getProperty("fabric-version"));
                    }
                }
            }
        } catch (IOException e) {
            // not a zip: no kit descriptions
        }
        // After an IOException the map still holds the entries read before it.
        return kits;
    }
}
