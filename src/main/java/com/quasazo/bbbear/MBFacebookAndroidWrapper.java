/*
 * Bridges Unity game code to the Facebook SDK through static entry points backed by one lazily
 * created instance. That instance holds a callback manager and a share dialog bound to Unity's
 * current activity. InitWithGameObjectName must run first: it sets the receiving Unity object name
 * and the _initialized flag that ShowAppInvite, ShareImage and onActivityResult check. It then
 * looks for an inbound app link, or else asks for a deferred one, and sends any referral value to
 * the game object. Share results only arrive after the host activity passes its results to
 * onActivityResult, which hands them to the callback manager and so to the callback ShareImage
 * registered.
 */
package com.quasazo.bbbear;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import bolts.AppLinks;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

public class MBFacebookAndroidWrapper 
{
	/**
	 * Created on the first Instance() call; the constructor reads _currentActivity, so the Unity
	 * activity must already exist.
	 */
	private static MBFacebookAndroidWrapper _instance = null;

	/**
	 * Target object for every UnitySendMessage call here; it keeps this default until
	 * InitWithGameObjectName replaces it.
	 */
	private static String _gameobjectName = "SingletonObject";
	/**
	 * Set only by InitWithGameObjectName; until then ShowAppInvite, ShareImage and
	 * onActivityResult do nothing.
	 */
	private static boolean _initialized = false;

	/**
	 * ShowAppInvite appends "?referral=" plus a user id to this base, and DoHandleTargetUri later
	 * reads that value back on the receiving device.
	 */
	private static final String FacebookAppLinkURL = "https://fb.me/YOUR_APP_LINK_ID";
	private static final String FacebookInvitePreviewImageUrl = "";

	/**
	 * Read once when the class is loaded, so it stays the activity that was current at that
	 * moment.
	 */
	private static Activity _currentActivity = UnityPlayer.currentActivity;

	private CallbackManager _callbackManager;
	private ShareDialog _shareDialog;

	public static MBFacebookAndroidWrapper Instance()
	{
		if (_instance == null) {
			Log.d("MBFacebookWrapper", " Facebook AAA ");
			_instance = new MBFacebookAndroidWrapper();
		}
		return _instance;
	}

	public MBFacebookAndroidWrapper() 
	{
		Log.d("MBFacebookWrapper", " Facebook BBB ");
		// The callback manager receives the results that onActivityResult forwards; the share
		// dialog is bound to the class-level activity.
		_callbackManager = CallbackManager.Factory.create();
		_shareDialog = new ShareDialog(_currentActivity);
	}

	public static void InitWithGameObjectName(String gameobjectName)
	{
		Log.d("MBFacebookWrapper", " Facebook PRE AAA ");
		// Called first so the callback manager and share dialog exist before any other entry point
		// uses them.
		Instance();

		_gameobjectName = gameobjectName;
		_initialized = true;

		Log.d("MBFacebookWrapper", " Facebook CCCC ");

		// A launch through an app link carries the target URL in the launching intent; when there
		// is none, the SDK is asked asynchronously for deferred link data.
		Uri targetUri = AppLinks.getTargetUrlFromInboundIntent(
				FacebookSdk.getApplicationContext(), 
				_currentActivity.getIntent());

		if (targetUri != null) {
			Log.d("MBFacebookWrapper", "APP LINKS 1111" + targetUri.toString());
			DoHandleTargetUri(targetUri.toString());
		} else {
			Log.d("MBFacebookWrapper", "APP LINKS 222");
			AppLinkData.fetchDeferredAppLinkData(
					FacebookSdk.getApplicationContext(), 
					new AppLinkData.CompletionHandler() {
						@Override
						public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
							Log.d("MBFacebookWrapper", "APP LINKS 333");
							// The handler also runs when there is no deferred link, so both the
							// data and its target URI may be null.
							if (appLinkData != null && appLinkData.getTargetUri() != null) {
								Log.d("MBFacebookWrapper", "APP LINKS 444");
								DoHandleTargetUri(appLinkData.getTargetUri().toString());
							}
						}
					});
		}

	}

	/**
	 * Takes everything after the first "referral=" and sends it to HandleFriendInvite. For
	 * example, "...?referral=42" yields "42", and "...?referral=42&x=1" yields "42&x=1". A URI
	 * without the key sends nothing.
	 */
	private static void DoHandleTargetUri(String targetUri) 
	{
		Log.d("MBFacebookWrapper", "APP LINKS 555" + targetUri);
		if (targetUri != null) {
			String referralKey = "referral=";
			int pos = targetUri.indexOf(referralKey);
			if (pos >= 0) {
				Log.d("MBFacebookWrapper", "APP LINKS 666");
				String referral = targetUri.substring(pos + referralKey.length());
				UnityPlayer.UnitySendMessage(_gameobjectName, "HandleFriendInvite", referral);
			}
		}
	}

	/**
	 * True when the share dialog can present photo content; ShareImage uses the same test to
	 * choose between photo and link sharing.
	 */
	public static boolean IsFacebookAppInstalled() 
	{
		return ShareDialog.canShow(SharePhotoContent.class);
	}

	public static boolean CanShowAppInviteDialog() 
	{
		return AppInviteDialog.canShow();
	}

	/**
	 * Does nothing unless initialized and the invite dialog can be shown. For example, userID "42"
	 * builds an app link ending in "?referral=42", which DoHandleTargetUri on the invited device
	 * turns into "42".
	 */
	public static void ShowAppInvite(String userID, String inviteImageURL) 
	{
		Log.d("MBFacebookWrapper", " Facebook ShowAppInvite  - 111");
		if (_initialized) {
			Log.d("MBFacebookWrapper", " Facebook ShowAppInvite  - 222");
			if (AppInviteDialog.canShow()) {
				Log.d("MBFacebookWrapper", " Facebook ShowAppInvite  - 333");
				AppInviteContent content = new AppInviteContent.Builder()
				.setApplinkUrl(FacebookAppLinkURL + "?referral=" + userID)
				.setPreviewImageUrl(inviteImageURL).build();
				AppInviteDialog.show(_currentActivity, content);
			}
		}
	}

	/**
	 * Shares the decoded image file as a photo when the dialog supports photos, and otherwise
	 * shares a fixed link with a title and description. Only the photo path reports its outcome to
	 * Unity.
	 */
	public static void ShareImage(String pictureFilePath) 
	{
		Log.d("MBFacebookWrapper", " Facebook PRE DDD ");
        
		if (_initialized) {
			MBFacebookAndroidWrapper fbWrapper = Instance();
			Log.d("MBFacebookWrapper", " Facebook DDD ");
			
			// Check if FB app installed
			if (ShareDialog.canShow(SharePhotoContent.class)) {
				Log.d("MBFacebookWrapper", " Facebook EEE ");
				// BitmapFactory.decodeFile returns null when the file is missing or cannot be
				// decoded.
				Bitmap image = BitmapFactory.decodeFile(pictureFilePath);

				SharePhoto photo = new SharePhoto.Builder()
				.setBitmap(image)
				.setUserGenerated(false)
				.build();

				SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

				// Each call registers this callback on the same dialog before showing it. The
				// result messages sent from it carry an empty string on success and cancel, and
				// the error's localized message on failure.
				fbWrapper._shareDialog.registerCallback(fbWrapper._callbackManager, new FacebookCallback<Sharer.Result>() {
	                @Override
	                public void onSuccess(Sharer.Result result) {
	                	Log.d("MBFacebookWrapper", " Facebook HHH ");
	                	UnityPlayer.UnitySendMessage(_gameobjectName, "ShareSucceed", "");
	                }

	                @Override
	                public void onCancel() {
	                	Log.d("MBFacebookWrapper", " Facebook III ");
	                	UnityPlayer.UnitySendMessage(_gameobjectName, "ShareCancelled", "");
	                }

	                @Override
	                public void onError(FacebookException error) {
	                	Log.d("MBFacebookWrapper", " Facebook JJJ ");
	                	UnityPlayer.UnitySendMessage(_gameobjectName, "ShareFailed", error.getLocalizedMessage());
	                }
	            });
				
				Log.d("MBFacebookWrapper", " Facebook FFF ");
				fbWrapper._shareDialog.show(content);
				
				Log.d("MBFacebookWrapper", " Facebook GGG ");				
			}
			else {
				ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("http://games.example/"))
				.setContentTitle("BB Bear")
				.setContentDescription("Personalize BBBear and show him to your friends! The cutest talking bear EVER! Download and see for yourself~")
				.build();

				// _instance is non-null here because Instance() already ran at the start of this
				// branch.
				_instance._shareDialog.show(linkContent);
			}
		}
	}

	/**
	 * Must be called with the host activity's results; the share callbacks registered in
	 * ShareImage are delivered only through this forwarding.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d("MBFacebookWrapper", " Facebook PRE KKK ");
		if (_initialized) {
			Log.d("MBFacebookWrapper", " Facebook KKK ");
			MBFacebookAndroidWrapper fbWrapper = Instance();
			fbWrapper._callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

}
