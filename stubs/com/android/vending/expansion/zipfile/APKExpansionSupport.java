/*
 * Stand-in for the APK expansion zip library, which no registry here serves: opens the app's
 * expansion files from its obb folder by their standard names.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        ZipResourceFile zip = new ZipResourceFile(expansionFile(ctx, "main", mainVersion));
        if (patchVersion > 0) {
            zip.addPatchFile(expansionFile(ctx, "patch", patchVersion));
        }
        return zip;
    }

    private static String expansionFile(Context ctx, String kind, int version) {
        return new File(ctx.getObbDir(), kind + "." + version + "." + ctx.getPackageName() + ".obb").getPath();
    }
}
