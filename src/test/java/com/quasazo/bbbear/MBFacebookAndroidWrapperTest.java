package com.quasazo.bbbear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import static com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Share;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The wrapper keeps the Unity activity of its first use and its init state for the whole run, as
 * in the game: the tests share one activity and run in name order, calls before init first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MBFacebookAndroidWrapperTest {
    private static Activity unity;
    private static final List<Intent> started = new ArrayList<>();

    @Before
    public void startTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // no Google Play services here: the SDK's advertising-id lookup finds no service
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        FacebookSdk.sdkInitialize(app);
        if (unity == null) {
            unity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
            // the activities that the game's activity starts, whichever test it is in
            InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
                @Override
                public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                    started.add(intent);
                    return null;
                }
            });
        }
        unity.setIntent(new Intent());
    }

    @Test
    public void callsBeforeInitAreIgnored() {
        MBFacebookAndroidWrapper.ShareImage("bear.png");
        MBFacebookAndroidWrapper.ShowAppInvite("7", "");
        MBFacebookAndroidWrapper.onActivityResult(Share.toRequestCode(), Activity.RESULT_CANCELED, null);

        assertTrue(started.isEmpty());
        assertTrue(gameMessages().isEmpty());
    }

    @Test
    public void friendInviteSendsTheReferral() throws Exception {
        launchWithLink("https://fb.me/x?referral=42&a=b");
        MBFacebookAndroidWrapper.InitWithGameObjectName("Bear");
        assertEquals(List.of("Bear.HandleFriendInvite(42&a=b)"), gameMessages());

        ShadowLog.clear();
        launchWithLink("https://fb.me/x?a=b");
        MBFacebookAndroidWrapper.InitWithGameObjectName("Bear");

        unity.setIntent(new Intent());
        MBFacebookAndroidWrapper.InitWithGameObjectName("Bear");
        for (int i = 0; i < 100 && !logged("APP LINKS 333"); i++) {
            Thread.sleep(100);
        }
        assertTrue("the deferred lookup answered", logged("APP LINKS 333"));
        assertTrue(gameMessages().isEmpty());
    }

    @Test
    public void referralIsEverythingAfterTheFirstMarker() {
        launchWithLink("https://fb.me/x?referral=1&referral=2");
        MBFacebookAndroidWrapper.InitWithGameObjectName("Cub");
        assertEquals(List.of("Cub.HandleFriendInvite(1&referral=2)"), gameMessages());
    }

    @Test
    public void shareImageSharesTheLinkOrThePhotoAndReportsTheResult() throws Exception {
        MBFacebookAndroidWrapper.InitWithGameObjectName("Bear");
        assertFalse(MBFacebookAndroidWrapper.IsFacebookAppInstalled());
        MBFacebookAndroidWrapper.ShareImage("bear.png");
        Intent linkShare = started.remove(0);
        assertEquals("com.facebook.FacebookActivity", linkShare.getComponent().getClassName());
        assertTrue(String.valueOf(linkShare.getExtras()).contains("http://games.example/"));

        // what the host's sign-in leaves behind
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "1",
                null, null, null, null, null, null));
        assertTrue(MBFacebookAndroidWrapper.IsFacebookAppInstalled());
        File photo = new File(unity.getCacheDir(), "bear.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Bundle cancelled = new Bundle();
        cancelled.putString("completionGesture", "cancel");
        replyToPhotoShare(photo, Activity.RESULT_CANCELED, cancelled);
        assertEquals(List.of("Bear.ShareCancelled()"), gameMessages());

        ShadowLog.clear();
        Bundle posted = new Bundle();
        posted.putString("postId", "99");
        replyToPhotoShare(photo, Activity.RESULT_OK, posted);
        assertEquals(List.of("Bear.ShareSucceed()"), gameMessages());
    }

    @Test
    public void showAppInviteNeedsTheFacebookApp() {
        MBFacebookAndroidWrapper.InitWithGameObjectName("Bear");
        assertFalse(MBFacebookAndroidWrapper.CanShowAppInviteDialog());
        MBFacebookAndroidWrapper.ShowAppInvite("7", "");
        assertTrue(started.isEmpty());
    }

    private static void replyToPhotoShare(File photo, int resultCode, Bundle results) {
        MBFacebookAndroidWrapper.ShareImage(photo.getPath());
        Intent share = started.remove(0);
        assertTrue(String.valueOf(share.getExtras()).contains("action=share"));
        Intent reply = new Intent().putExtras(share.getExtras())
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, results);
        MBFacebookAndroidWrapper.onActivityResult(Share.toRequestCode(), resultCode, reply);
    }

    private static void launchWithLink(String targetUrl) {
        Bundle appLink = new Bundle();
        appLink.putString("target_url", targetUrl);
        unity.setIntent(new Intent().putExtra("al_applink_data", appLink));
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("MBFacebookWrapper").stream().anyMatch(l -> l.msg.equals(message));
    }

    static List<String> gameMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
