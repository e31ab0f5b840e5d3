/*
 * Stand-in for the APK expansion zip library, which no registry here serves: opens the app's
 * expansion files from its obb folder (Android/obb/<package> on shared storage) by their standard
 * names. Only files that exist are opened; with no main file there is no zip: null.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String main = expansionFile(ctx, "main", mainVersion);
        if (!new File(main).isFile()) {
            // Unlike the library, a patch file alone gives null here, not a zip.
            return null;
        }
        ZipResourceFile zip = new ZipResourceFile(main);
        String patch = expansionFile(ctx, "patch", patchVersion);
        if (patchVersion > 0 && new File(patch).isFile()) {
            zip.addPatchFile(patch);
        }
        return zip;
    }

    private static String expansionFile(Context ctx, String kind, int version) {
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
        return new File(obbDir, kind + "." + version + "." + ctx.getPackageName() + ".obb").getPath();
    }
}
