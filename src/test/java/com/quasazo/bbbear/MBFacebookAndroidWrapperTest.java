/*
 * Drives the Facebook bridge through the static calls the game makes, with UnityHost playing the
 * Unity activity. Each test sets up the activity's intent or the SDK's current token, calls the
 * wrapper, then checks two outputs: intents the activity started, in UnityHost.started, and
 * messages to the game, which gameMessages reads back from the log. The activity, the init state
 * and the started list outlive each test, so later tests rely on earlier ones having removed every
 * intent they caused.
 */
package com.quasazo.bbbear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.quasazo.host.UnityHost;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The wrapper keeps the Unity activity and its init state for the whole run, as in the game: the
 * tests run in name order, calls before init first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MBFacebookAndroidWrapperTest {
    private static Activity unity;

    @Before
    public void startTheGame() {
        // Also re-initialises the Facebook SDK and replaces the activity's intent with an empty
        // one, so no link from an earlier test carries over.
        unity = UnityHost.launch();
    }

    @Test
    public void callsBeforeInitAreIgnored() {
        // Share, invite and a share result all arrive before any init; the result has null data,
        // and the test passes only if none of them throws.
        MBFacebookAndroidWrapper.ShareImage("bear.png");
        MBFacebookAndroidWrapper.ShowAppInvite("7", "");
        MBFacebookAndroidWrapper.onActivityResult(Share.toRequestCode(), Activity.RESULT_CANCELED, null);

        assertTrue(UnityHost.started.isEmpty());
        assertTrue(UnityHost.gameMessages().isEmpty());
    }

    @Test
    public void friendInviteSendsTheReferral() throws Exception {
        // The expected referral, 42&a=b, keeps the parameter that follows the marker, so the whole
        // rest of the link is taken, not one query value.
        launchWithLink("https://fb.me/x?referral=42&a=b");
        MBFacebookAndroidWrapper.InitWithGameObjectName("Bear");
        assertEquals(List.of("Bear.HandleFriendInvite(42&a=b)"), UnityHost.gameMessages());

        // gameMessages reads the log, so clearing it drops the message above and the final check
        // sees only what the next two inits send.
        ShadowLog.clear();
        launchWithLink("https://fb.me/x?a=b");
        MBFacebookAndroidWrapper.InitWithGameObjectName("Bear");

        // An intent with no app link data at all, which the test expects to end in the deferred
        // lookup reported in the log.
        unity.setIntent(new Intent());
        MBFacebookAndroidWrapper.InitWithGameObjectName("Bear");
        // Polls up to 100 times at 100 ms, about ten seconds, for that exact line under the
        // wrapper's tag.
        for (int i = 0; i < 100 && !logged("APP LINKS 333"); i++) {
            Thread.sleep(100);
        }
        assertTrue("the deferred lookup answered", logged("APP LINKS 333"));
        assertTrue(UnityHost.gameMessages().isEmpty());
    }

    @Test
    public void referralIsEverythingAfterTheFirstMarker() {
        // With two markers the referral starts after the first and keeps the rest as is. The name
        // given to init, here Cub, prefixes each message.
        launchWithLink("https://fb.me/x?referral=1&referral=2");
        MBFacebookAndroidWrapper.InitWithGameObjectName("Cub");
        assertEquals(List.of("Cub.HandleFriendInvite(1&referral=2)"), UnityHost.gameMessages());
    }

    @Test
    public void shareImageSharesTheLinkOrThePhotoAndReportsTheResult() throws Exception {
        // No access token is set yet, so the install check reports false and the share goes out as
        // a link share in the SDK's own activity.
        MBFacebookAndroidWrapper.InitWithGameObjectName("Bear");
        assertFalse(MBFacebookAndroidWrapper.IsFacebookAppInstalled());
        MBFacebookAndroidWrapper.ShareImage("bear.png");
        // Removing the intent keeps the started list empty for the checks that follow.
        Intent linkShare = UnityHost.started.remove(0);
        assertEquals("com.facebook.FacebookActivity", linkShare.getComponent().getClassName());
        assertTrue(String.valueOf(linkShare.getExtras()).contains("http://games.example/"));

        // what the host's sign-in leaves behind
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "1",
                null, null, null, null, null, null));
        // Only the token changed, yet the same check now returns true.
        assertTrue(MBFacebookAndroidWrapper.IsFacebookAppInstalled());
        // A real 4×4 PNG, so the photo share is handed a decodable image.
        File photo = new File(unity.getCacheDir(), "bear.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Bundle cancelled = new Bundle();
        cancelled.putString("completionGesture", "cancel");
        replyToPhotoShare(photo, Activity.RESULT_CANCELED, cancelled);
        assertEquals(List.of("Bear.ShareCancelled()"), UnityHost.gameMessages());

        // Clearing the log again leaves only the second share's message.
        ShadowLog.clear();
        Bundle posted = new Bundle();
        posted.putString("postId", "99");
        replyToPhotoShare(photo, Activity.RESULT_OK, posted);
        assertEquals(List.of("Bear.ShareSucceed()"), UnityHost.gameMessages());
    }

    @Test
    public void showAppInviteNeedsTheFacebookApp() {
        // The empty started list here also depends on the share test, which sorts just before,
        // having removed each of its intents.
        MBFacebookAndroidWrapper.InitWithGameObjectName("Bear");
        assertFalse(MBFacebookAndroidWrapper.CanShowAppInviteDialog());
        MBFacebookAndroidWrapper.ShowAppInvite("7", "");
        assertTrue(UnityHost.started.isEmpty());
    }

    /**
     * Shares the photo, takes the intent it started and checks it is a native share call, then
     * answers it: the reply starts from the request's extras, adds the results under the
     * protocol's results key and comes back with the share request code.
     */
    private static void replyToPhotoShare(File photo, int resultCode, Bundle results) {
        MBFacebookAndroidWrapper.ShareImage(photo.getPath());
        Intent share = UnityHost.started.remove(0);
        assertTrue(String.valueOf(share.getExtras()).contains("action=share"));
        Intent reply = new Intent().putExtras(share.getExtras())
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, results);
        MBFacebookAndroidWrapper.onActivityResult(Share.toRequestCode(), resultCode, reply);
    }

    /**
     * Replaces the activity's intent with App Links data: a bundle under al_applink_data whose
     * target_url is the link.
     */
    private static void launchWithLink(String targetUrl) {
        Bundle appLink = new Bundle();
        appLink.putString("target_url", targetUrl);
        unity.setIntent(new Intent().putExtra("al_applink_data", appLink));
    }

    /**
     * True when any log line under the wrapper's tag equals the message exactly.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("MBFacebookWrapper").stream().anyMatch(l -> l.msg.equals(message));
    }
}
