/*
 * Checks the utility bridge's static helpers inside the app launched by UnityHost. The tests cover
 * reading text from assets and from a zip expansion file, listing folder entries in either, and
 * copying images and videos into gallery folders, which end as recorded MediaStore inserts.
 * Further tests cover device, locale and package facts, Google Play services checks and the mail
 * chooser, with installed packages faked through the shadow package manager by install.
 */
package com.quasazo.mbenginesandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.Settings;

import com.quasazo.host.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MBUtilityTest {
    private Activity unity;

    @Before
    public void startTheGame() {
        unity = UnityHost.launch();
    }

    @Test
    public void readsGameDataFromAssetsAndTheExpansionFile() throws Exception {
        // An absent asset reads as an empty string instead of throwing.
        assertEquals("Hello bear", MBUtility.ReadAll("lang/en.txt"));
        assertEquals("", MBUtility.ReadAll("lang/missing.txt"));
        // An empty archive path lists the asset folder.
        assertArrayEquals(new String[] {"en.txt"}, MBUtility.GetAllEntries("", "lang", false));

        // The main expansion file sits on external storage at
        // Android/obb/package/main.versionCode.package.obb; version 1 is the app's version code,
        // checked in the device facts test.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.quasazo.bbbear/main.1.com.quasazo.bbbear.obb");
        // Before the file exists, reading yields an empty string.
        assertEquals("", MBUtility.ReadAllFromObb("lang/fr.txt"));
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("lang/fr.txt"));
            // The text is stored as UTF-16LE and expected back decoded as Bonjour; the two art
            // entries are empty, one of them nested.
            zip.write("Bonjour".getBytes(StandardCharsets.UTF_16LE));
            zip.putNextEntry(new ZipEntry("art/bear.png"));
            zip.putNextEntry(new ZipEntry("art/hats/cap.png"));
        }
        assertEquals("Bonjour", MBUtility.ReadAllFromObb("lang/fr.txt"));
        assertEquals("", MBUtility.ReadAllFromObb("lang/de.txt"));
        // With an explicit archive path and true, entries under art come back without the folder
        // prefix and with nested paths kept: art/hats/cap.png gives hats/cap.png.
        assertArrayEquals(new String[] {"bear.png", "hats/cap.png"}, MBUtility.GetAllEntries(obb.getPath(), "art", true));
        // An archive that does not exist yields null, unlike the empty string from the readers.
        assertNull(MBUtility.GetAllEntries(obb.getPath() + ".gone", "art", true));
    }

    @Test
    public void obbEntriesMatchTheFolderAnywhereInTheirName() throws Exception {
        // Any archive path works here; x/art/a.png matches although art is not its first segment
        // and loses everything through art/, while sound/b.ogg is left out.
        File obb = new File(unity.getCacheDir(), "patch.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("x/art/a.png"));
            zip.putNextEntry(new ZipEntry("sound/b.ogg"));
        }
        assertArrayEquals(new String[] {"a.png"}, MBUtility.GetAllEntries(obb.getPath(), "art", true));
    }

    @Test
    public void savesImagesAndVideosToTheGallery() throws Exception {
        File shot = new File(unity.getCacheDir(), "shot.jpg");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        File clip = new File(unity.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {4, 5});

        MBUtility.SaveImageToPhotos(shot.getPath());
        MBUtility.SaveVideoToPhotos(clip.getPath());
        // A file that does not exist adds no insert, which is why three calls leave two.
        MBUtility.SaveImageToPhotos(new File(unity.getCacheDir(), "none.jpg").getPath());

        List<ShadowContentResolver.InsertStatement> added = shadowOf(unity.getContentResolver()).getInsertStatements();
        assertEquals(2, added.size());
        // Images land under Photo/Screenshots and videos under Video, each checked against the
        // images content URI.
        assertSaved(added.get(0), "/Photo/Screenshots/shot.jpg", new byte[] {1, 2, 3});
        assertSaved(added.get(1), "/Video/clip.mp4", new byte[] {4, 5});
    }

    /**
     * Checks the URI, that the DATA path ends with the suffix, and that the file there holds the
     * source bytes, so the content was copied, not only registered.
     */
    private static void assertSaved(ShadowContentResolver.InsertStatement insert, String suffix, byte[] bytes)
            throws Exception {
        assertEquals(Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        String saved = insert.getContentValues().getAsString(Images.ImageColumns.DATA);
        assertTrue(saved, saved.endsWith(suffix));
        assertArrayEquals(bytes, Files.readAllBytes(new File(saved).toPath()));
    }

    @Test
    public void tellsDeviceAppAndPackageFacts() {
        // With the France locale, language is fr and country FR; the hardware string uses the
        // product only, the model name joins product, device and model with underscores, the id is
        // the secure ANDROID_ID, and the OS version is Android plus the release.
        Locale.setDefault(Locale.FRANCE);
        ShadowBuild.setProduct("bear");
        ShadowBuild.setDevice("cave");
        ShadowBuild.setModel("M1");
        ShadowBuild.setVersionRelease("15");
        Settings.Secure.putString(unity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");

        assertEquals("fr", MBUtility.GetCurrentLanguage());
        assertEquals("FR", MBUtility.GetCurrentLocale());
        assertEquals("Hardware: bear", MBUtility.GetHardware());
        assertEquals("bear_cave_M1", MBUtility.GetModelName());
        assertEquals("abc123", MBUtility.GetUniqueDeviceId());
        assertEquals("Android 15", MBUtility.GetOSVersion());
        assertEquals(1, MBUtility.getAppVersion());
        assertEquals("1.0", MBUtility.GetAppVersionName());
        assertEquals("com.quasazo.bbbear", MBUtility.GetApplicationInfo().packageName);

        assertFalse(MBUtility.IsPackageInstalled("com.example.cub"));
        assertFalse(MBUtility.IsGooglePlayStoreInstalled());
        install("com.example.cub", 1);
        // The Play Store counts as installed once the com.android.vending package exists.
        install("com.android.vending", 1);
        assertTrue(MBUtility.IsPackageInstalled("com.example.cub"));
        assertTrue(MBUtility.IsGooglePlayStoreInstalled());
    }

    @Test
    public void mapsChineseToItsScript() {
        // Chinese is named by script: mainland China gives zh-Hans, Taiwan zh-Hant, and Hong Kong
        // zh-Hant as well, so Traditional is not tied to Taiwan alone.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh-Hans", MBUtility.GetCurrentLanguage());
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("zh-Hant", MBUtility.GetCurrentLanguage());
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals("zh-Hant", MBUtility.GetCurrentLanguage());
    }

    @Test
    public void checksGooglePlayServicesAndShowsTheDialogOnlyWhenAsked() {
        // With no Play services package the version reads -1 and the check fails; passing false
        // shows no dialog.
        assertEquals(-1, MBUtility.GooglePlayServicesVersion());
        assertFalse(MBUtility.CheckGoogleApiAvailability(false));
        assertNull(ShadowDialog.getLatestDialog());

        assertFalse(MBUtility.CheckGoogleApiAvailability(true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Installing the Play services package with that version code makes the version readable
        // and the check pass.
        install("com.google.android.gms", 12451000);
        assertEquals(12451000, MBUtility.GooglePlayServicesVersion());
        assertTrue(MBUtility.CheckGoogleApiAvailability(true));
    }

    @Test
    public void sendMailOpensAChooserForTheMail() {
        MBUtility.SendMail("Hi", "Bear says hi", "cub@example.com");

        // The last started intent, since the shared list keeps what earlier tests started.
        Intent chooser = UnityHost.started.get(UnityHost.started.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:cub@example.com", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Bear says hi", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Registers a package with this name and version code in the shadow package manager.
     */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(unity.getPackageManager()).installPackage(info);
    }
}
