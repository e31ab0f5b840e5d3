/*
 * Stand-in for the APK expansion zip library, which no registry here serves: reads the entries of an
 * expansion zip, and of its patch file, whose entries take the place of the same names, on java.util.zip.
 * An entry that isn't there has no stream: null.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    /**
     * Unlike the library's entry, this holds only the name and zip, no offsets or descriptors.
     */
    public static final class ZipEntryRO {
        public final String mFileName;
        final ZipFile mZipFile;

        ZipEntryRO(ZipFile zipFile, String fileName) {
            mZipFile = zipFile;
            mFileName = fileName;
        }
    }

    private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        ZipFile zipFile = new ZipFile(zipFileName);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            mEntries.put(name, new ZipEntryRO(zipFile, name));
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries.values().toArray(new ZipEntryRO[0]);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntryRO entry = mEntries.get(assetPath);
        if (entry == null) {
            return null;
        }
        return entry.mZipFile.getInputStream(entry.mZipFile.getEntry(assetPath));
    }
}
