/*
 * Plays one scripted session against the Java side and prints a transcript instead of asserting,
 * so it fails only if a call throws. Calls run in the game's order: Facebook init from an invite
 * link, the invite and share calls, voice recording over a scripted microphone, the utility
 * helpers with notifications and mail, and last a pause and resume for the lifecycle listener.
 * After each call show prints it with its result, then the game messages that arrived since the
 * previous show, so each reply lines up under the call that caused it.
 */
package com.quasazo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;

import com.quasazo.bbbear.MBFacebookAndroidWrapper;
import com.quasazo.bbbear.MBTalkingEngineWrapper;
import com.quasazo.mbenginesandroid.MBActivityLifecycleCallbacks;
import com.quasazo.mbenginesandroid.MBUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start: plays the game's part. The Unity activity opens from a friend's invite link, then the
 * game calls the Java side as its C# code does. Prints each call and what it returned, and every
 * message that came back through UnitySendMessage. Run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Index into the log-backed message list: entries before it have already been printed.
     */
    private int messagesShown;

    @Test
    public void play() throws Exception {
        Activity unity = UnityHost.launch();
        Bundle invite = new Bundle();
        invite.putString("target_url", "https://fb.me/bbbear?referral=friend-42");
        // launch left an empty intent, so the invite is added to it before the Facebook init reads
        // it; its referral marker makes a HandleFriendInvite message appear under that init.
        unity.getIntent().putExtra("al_applink_data", invite);

        // Listening starts before any lifecycle event, so the pause and resume at the end are
        // seen.
        MBActivityLifecycleCallbacks.StartListening();
        show("MBActivityLifecycleCallbacks.StartListening()", "");

        MBFacebookAndroidWrapper.InitWithGameObjectName("FacebookManager");
        show("MBFacebookAndroidWrapper.InitWithGameObjectName(FacebookManager)", "");
        show("MBFacebookAndroidWrapper.IsFacebookAppInstalled()", MBFacebookAndroidWrapper.IsFacebookAppInstalled());
        show("MBFacebookAndroidWrapper.CanShowAppInviteDialog()", MBFacebookAndroidWrapper.CanShowAppInviteDialog());
        MBFacebookAndroidWrapper.ShowAppInvite("friend-7", "");
        show("MBFacebookAndroidWrapper.ShowAppInvite(friend-7, \"\")", lastStarted());
        // Four arbitrary bytes, not an image; both the share and the gallery save take this path.
        File screenshot = new File(unity.getFilesDir(), "screenshot.jpg");
        Files.write(screenshot.toPath(), new byte[] {1, 2, 3, 4});
        MBFacebookAndroidWrapper.ShareImage(screenshot.getPath());
        show("MBFacebookAndroidWrapper.ShareImage(" + screenshot.getName() + ")", lastStarted());

        // Scripts the microphone with 20 silent frames, 10 loud, then silence; the returned read
        // counter is not needed here.
        UnityHost.speak(20, 10);
        MBTalkingEngineWrapper.InitWithGameObjectName("Bear");
        show("MBTalkingEngineWrapper.InitWithGameObjectName(Bear)",
                "asked for " + String.join(",", shadowOf(unity).getLastRequestedPermission().requestedPermissions));
        show("MBTalkingEngineWrapper.IsRecording()", MBTalkingEngineWrapper.IsRecording());
        ShadowApplication app = shadowOf(unity.getApplication());
        app.grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MBTalkingEngineWrapper.SetPermissionGranted(true);
        show("MBTalkingEngineWrapper.SetPermissionGranted(true)", "");
        MBTalkingEngineWrapper.StartRecord();
        show("MBTalkingEngineWrapper.StartRecord()", "");
        // Waits up to ten seconds for two more messages than have been printed: the voiceBegin and
        // voiceEnd the scripted voice is expected to trigger.
        UnityHost.awaitGameMessages(messagesShown + 2);
        show("(the player speaks)", "");
        String clip = MBTalkingEngineWrapper.GetAudioClipPath();
        // Prints the clip path with the size of its file in bytes.
        show("MBTalkingEngineWrapper.GetAudioClipPath()", clip + " (" + new File(clip).length() + " bytes)");
        MBTalkingEngineWrapper.StopRecord();
        show("MBTalkingEngineWrapper.StopRecord(); IsRecording()", MBTalkingEngineWrapper.IsRecording());
        show("MBTalkingEngineWrapper.GetSampleRate/GetNumChannels/GetBytesPerFrame()", MBTalkingEngineWrapper.GetSampleRate()
                + "/" + MBTalkingEngineWrapper.GetNumChannels() + "/" + MBTalkingEngineWrapper.GetBytesPerFrame());

        show("MBUtility.ReadAll(lang/en.txt)", MBUtility.ReadAll("lang/en.txt"));
        show("MBUtility.GetAllEntries(\"\", lang, false)", String.join(",", MBUtility.GetAllEntries("", "lang", false)));
        // No expansion file exists in this run, so the read is expected to come back empty.
        show("MBUtility.ReadAllFromObb(lang/en.txt)", "\"" + MBUtility.ReadAllFromObb("lang/en.txt") + "\" (no expansion file)");
        MBUtility.SaveImageToPhotos(screenshot.getPath());
        // The save's media insert is only recorded; the values of the first recorded insert are
        // printed.
        show("MBUtility.SaveImageToPhotos(" + screenshot.getName() + ")",
                shadowOf(unity.getContentResolver()).getInsertStatements().get(0).getContentValues());
        show("MBUtility.GetCurrentLanguage()", MBUtility.GetCurrentLanguage());
        show("MBUtility.GetCurrentLocale()", MBUtility.GetCurrentLocale());
        show("MBUtility.GetHardware()", MBUtility.GetHardware());
        show("MBUtility.GetModelName()", MBUtility.GetModelName());
        show("MBUtility.GetUniqueDeviceId()", MBUtility.GetUniqueDeviceId());
        show("MBUtility.GetOSVersion()", MBUtility.GetOSVersion());
        show("MBUtility.getAppVersion()", MBUtility.getAppVersion());
        show("MBUtility.GetAppVersionName()", MBUtility.GetAppVersionName());
        show("MBUtility.GetApplicationInfo()", MBUtility.GetApplicationInfo());
        show("MBUtility.IsPackageInstalled(com.facebook.katana)", MBUtility.IsPackageInstalled("com.facebook.katana"));
        show("MBUtility.IsGooglePlayStoreInstalled()", MBUtility.IsGooglePlayStoreInstalled());
        show("MBUtility.CheckGoogleApiAvailability(false)", MBUtility.CheckGoogleApiAvailability(false));
        show("MBUtility.GooglePlayServicesVersion()", MBUtility.GooglePlayServicesVersion());
        MBUtility.InvokeDelayedNotification(3600, "BB Bear", "Come back and play!", false);
        // Notification requests start a service; getNextStartedService takes the next queued
        // service intent off the queue, so each print shows the intent of the call just made.
        show("MBUtility.InvokeDelayedNotification(3600, BB Bear, Come back and play!, false)", app.getNextStartedService());
        MBUtility.CancelAllNotifications(1);
        show("MBUtility.CancelAllNotifications(1)", app.getNextStartedService());
        MBUtility.SendMail("Hello", "BB Bear says hi", "friend@example.com");
        show("MBUtility.SendMail(Hello, BB Bear says hi, friend@example.com)", lastStarted());

        // Pausing and resuming through instrumentation fires the lifecycle callbacks, so the
        // listener sees the Unity activity resumed again.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(unity);
        instrumentation.callActivityOnResume(unity);
        show("(the player comes back) MBActivityLifecycleCallbacks.GetTopmostActivityName()",
                MBActivityLifecycleCallbacks.GetTopmostActivityName());
        MBActivityLifecycleCallbacks.StopListening();
        show("MBActivityLifecycleCallbacks.StopListening()", "");
    }

    /**
     * The list only grows within a JVM, so a call that starts nothing prints the previous intent
     * again, or nothing started if there is none yet.
     */
    private static Object lastStarted() {
        List<?> started = UnityHost.started;
        return started.isEmpty() ? "nothing started" : "started " + started.get(started.size() - 1);
    }

    /**
     * Adds = result unless the result's string form is empty, then prints each message past
     * messagesShown and advances it, so every message is printed once.
     */
    private void show(String call, Object result) {
        System.out.println("game -> " + call + (String.valueOf(result).isEmpty() ? "" : " = " + result));
        List<String> messages = UnityHost.gameMessages();
        for (; messagesShown < messages.size(); messagesShown++) {
            System.out.println("     <- UnitySendMessage " + messages.get(messagesShown));
        }
    }
}
