/*
 * Connects an ad's web content to the host app. Page JavaScript calls the methods of
 * BridgeJsInterface, which are exposed under INTERFACE_NAME once initJavascriptInterface has run.
 * Each public method reposts its work to the main thread: checking a URL, sharing, scheduling a
 * notification or changing the background. It then answers by loading a javascript: URL that runs
 * vrvsdk.executeCallback with a JSON result and the caller's callback id. Scroll data flows the
 * other way, from onScrollData into vrvsdk.executeListener. The progressDialog field is shared by
 * the share flow, shareToService and onAdViewDetached, and the AdView is held only weakly.
 */
package com.garrotor.advert.internal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.VRVSDKJavascriptInterface;
import com.garrotor.advert.internal.mraidtools.Dialogs;
import com.garrotor.advert.internal.mraidtools.DownloadImageTask;
import com.garrotor.advert.internal.mraidtools.ProgressUpdate;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VRVSDKBridge {
	/**
	 * Global name under which the interface object is registered in the web view; page scripts
	 * reach the bridge methods through it.
	 */
	static final String INTERFACE_NAME = "inova_android_vrvsdk";

	/**
	 * Weak so the bridge does not keep the AdView alive; getAttachedContext and
	 * setWindowTransparent treat a cleared reference as having no view.
	 */
	private WeakReference<AdView> adViewRef = new WeakReference<AdView>(null);
	private AdWebView webView;
	private VRVSDKJavascriptInterface javascriptInterface;
	/**
	 * Set only while a share waits on an image download; shareToService and onAdViewDetached both
	 * reset it to null.
	 */
	private ProgressDialog progressDialog;

	public VRVSDKBridge(AdView adView, AdWebView container) {
		adViewRef = new WeakReference<AdView>(adView);
		webView = container;
		// Calls from the page and from onScrollData both go through this proxy wrapped around
		// BridgeJsInterface.
		javascriptInterface = new VRVSDKJavascriptCallsProxy(new BridgeJsInterface());
	}

	/**
	 * The web view's own context, used to start activities, query the package manager and read
	 * preferences; unlike getAttachedContext it never needs a parent view.
	 */
	private Context getContainerContext() {
		return webView.getContext();
	}

	/**
	 * Returns the context of the AdView's parent, or null when the AdView was collected or has no
	 * parent; share refuses to show its progress dialog on null.
	 */
	private Context getAttachedContext() {
		AdView adView = adViewRef.get();
		if (adView != null) {
			ViewParent parent = adView.getParent();
			if (parent != null) {
				return ((View) parent).getContext();
			}
		}
		return null;
	}

	/**
	 * Uses cancel rather than dismiss, so the dialog's cancel path runs, and drops the reference
	 * so later progress updates find no dialog.
	 */
	public void onAdViewDetached() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		progressDialog = null;
	}

	public void onScrollData(Point screenSize, Point scrollState) {
		// Plain concatenation is enough because the values are ints, e.g. a 1080 by 1920 screen
		// gives {"width":1080, "height":1920}.
		String screenSizeJSON = "{\"width\":" + screenSize.x + ", \"height\":" + screenSize.y +"}";
		String scrollStateJSON = "{\"x\":" + scrollState.x + ", \"y\":" + scrollState.y +"}";
		javascriptInterface.sendScrollDataEvent(screenSizeJSON, scrollStateJSON);
	}

	/**
	 * Must run before page scripts can call any bridge method; the parameter shadows the field, so
	 * registration targets whatever view is passed, while callbacks still go to the field.
	 */
	public void initJavascriptInterface(AdWebView webView) {
		webView.addJavascriptInterface(javascriptInterface, INTERFACE_NAME);
	}

	/**
	 * JavaScript interface methods are invoked off the main thread, so view, dialog and loadUrl
	 * work is posted to the main looper through a fresh Handler each time.
	 */
	private void postOnMainThread(Runnable runnable) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}

	private class BridgeJsInterface implements VRVSDKJavascriptInterface {
		/**
		 * Only a non-empty check; it is also used for share text, notification text and image
		 * paths.
		 */
		private boolean isValidUrl(String url) {
			return url != null && url.length() > 0;
		}

		private String escapeJsString(String value) {
			if (value == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder(value.length() + 16);
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (c == '\t' || c == '\n') {
					sb.append(' ');
				} else if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '%'
						|| c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}

		/**
		 * Pushes an event to the page's listener rather than answering a single call, and does
		 * nothing once the web view is destroyed.
		 */
		private void executeListener(final String result, final String paramsJSON) {
			if (webView.isDestroyed()) {
				Logger.logDebug("VRVSDK executeListener - container destroyed or callback not set");
			} else {
				Logger.logDebug("VRVSDK executeListener - result:" + result + paramsJSON);
				String cmd = String.format("javascript:vrvsdk.executeListener('%s','%s');", escapeJsString(result), escapeJsString(paramsJSON));
				// strip tabs and line feeds from the Javascript call string
				cmd = cmd.replace('\t',' ').replace('\n',' ');
				webView.loadUrl(cmd);
			}
		}

		/**
		 * Answers one call by its callback id; with a destroyed view or an empty or null id, the
		 * result is only logged.
		 */
		private void executeCallback(final String callbackResult, final String cid) {
			if (webView.isDestroyed() || cid == null || cid.length() == 0) {
				Logger.logDebug("VRVSDK executeCallback - container destroyed or callback not set");
			} else {
				Logger.logDebug("VRVSDK executeCallback - result:" + callbackResult);
				String cmd = String.format("javascript:vrvsdk.executeCallback('%s','%s');", escapeJsString(callbackResult), escapeJsString(cid));
				// strip tabs and line feeds from the Javascript call string
				cmd = cmd.replace('\t',' ').replace('\n',' ');
				webView.loadUrl(cmd);
			}
		}

		/**
		 * Builds the failure JSON, e.g. {"success":false,"error":"Service unknown."}; every caller
		 * passes a fixed message.
		 */
		private String errorResponse(String msg) {
			return String.format("{\"success\":false,\"error\":\"%s\"}", msg);
		}

		@Override
		@JavascriptInterface
		public void canOpen(final String url, final String js_callback) {
			Logger.logDebug("VRVSDK canOpen - url:" + url);
			postOnMainThread(new Runnable() {
				@Override
				public void run() {
					// A null or empty URL is an error; otherwise result reports whether any
					// activity can handle a VIEW intent for it.
					if (!isValidUrl(url)) {
						executeCallback(errorResponse("Invalid Scheme/URL."), js_callback);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (Utils.isIntentAvailable(getContainerContext(), intent)) {
							executeCallback("{\"success\":true,\"result\":true}", js_callback);
						} else {
							executeCallback("{\"success\":true,\"result\":false}", js_callback);
						}
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void share(final String service, final String text, final String url, final String imageUrl, final String js_callback) {
			Logger.logDebug("VRVSDK share - service:" + service + ", text:" + text + ", url:" + url + ", imageUrl:" + imageUrl);
			postOnMainThread(new Runnable() {
				@Override
				public void run() {
					// There are three cases: nothing to share is an error, no image shares at
					// once, and an image is first downloaded behind a progress dialog.
					if (!isValidUrl(text) && !isValidUrl(url) && !isValidUrl(imageUrl)) {
						executeCallback(errorResponse("No data to share."), js_callback);
					} else if (!isValidUrl(imageUrl)) {
						shareToService(service, text, url, null, js_callback);
					} else {
						// The dialog is built on the parent's context rather than the web view's,
						// and without a parent the share is refused.
						Context context = getAttachedContext();
						if (context == null) {
							executeCallback(errorResponse("AdView is not attached to window."), js_callback);
						} else {
							// Saves into the Downloads folder on external storage; on success the
							// local path is shared, and on failure the share falls back to text
							// and URL only.
							final DownloadImageTask imageTask = new DownloadImageTask(imageUrl,
									new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS),
									new DownloadImageTask.DownloadImageTaskListener() {
								@Override
								public void failed(final String failedImageUrl) {
									Logger.logDebug("VRVSDK share - image download failed.");
									shareToService(service, text, url, null, js_callback);
								}

								@Override
								public void successful(final String imageSdFullPath) {
									Logger.logDebug("VRVSDK share - image download successful.");
									shareToService(service, text, url, imageSdFullPath, js_callback);
								}

								@Override
								public void progressUpdate(ProgressUpdate progressUpdate) {
									// Updates run only while the dialog is showing. Example: 512
									// of 2048 bytes gives 25. A negative value marks an unknown
									// length and switches to indeterminate. min caps overshoot at
									// 100, and a zero total gives NaN, which the int cast turns
									// into 0.
									if ((progressDialog != null) && (progressDialog.isShowing())) {
										double completed = progressUpdate.getCurrent();
										double totalSize = progressUpdate.getTotalLength();
										if ((completed < 0) || (totalSize < 0)) {
											progressDialog.setIndeterminate(true);
										} else {
											int progress = (int) (Math.min(completed, totalSize) / totalSize * 100);
											progressDialog.setIndeterminate(false);
											progressDialog.setProgress(progress);
											progressDialog.setMax(100);
										}
									}
								}
							});
							// Kept in the field so shareToService can dismiss it and
							// onAdViewDetached can cancel it; cancelling stops the download
							// without interrupting its thread.
							progressDialog = Dialogs.createProgressDialog(context, new Dialogs.ProgressDialogListener() {
								@Override
								public void onCancel() {
									Logger.logDebug("VRVSDK share - image download canceled.");
									imageTask.cancel(false);
								}
							}, "Preparing content. Please wait...", "Cancel");
							progressDialog.show();
							// Started after show so the first progress update already finds the
							// dialog showing.
							imageTask.execute();
						}
					}
				}
			});
		}

		/**
		 * Shared end of immediate and post-download sharing, so it closes any dialog first.
		 * Service names match case-insensitively, e.g. "Mail". A null service uses a generic send,
		 * and an unknown non-null name reports an error without starting anything.
		 */
		private void shareToService(String service, String text, String url, String imagePath, String js_callback) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;

			Intent intent;
			if ("text".equalsIgnoreCase(service)) {
				intent = buildSmsIntent(text, url, imagePath);
			} else if ("mail".equalsIgnoreCase(service)) {
				intent = buildEmailIntent(text, url, imagePath);
			} else if ("twitter".equalsIgnoreCase(service)) {
				intent = buildTwitterIntent(text, url, imagePath);
			} else if ("facebook".equalsIgnoreCase(service)) {
				intent = buildFacebookIntent(text, url, imagePath);
			} else if (service != null) {
				executeCallback(errorResponse("Service unknown."), js_callback);
				return;
			} else {
				intent = buildShareIntent(text, url, imagePath);
			}

			// Any exception while starting the activity, such as an activity not being found, is
			// reported as "Service unavailable.".
			try {
				getContainerContext().startActivity(intent);
				executeCallback("{\"success\":true}", js_callback);
			} catch (Exception ex) {
				executeCallback(errorResponse("Service unavailable."), js_callback);
			}
		}

		/**
		 * Text and URL are joined by a blank line, e.g. "Hi" and "u" give "Hi\n\nu"; the SMS and
		 * email builders compose the same way.
		 */
		private Intent buildShareIntent(String text, String url, String imagePath) {
			String msg;
			if (text != null && url != null) {
				msg = String.format("%s\n\n%s", text, url);
			} else if (text != null) {
				msg = text;
			} else if (url != null) {
				msg = url;
			} else {
				msg = "";
			}

			Intent intent;
			// imagePath is only non-null after a successful download.
			if (isValidUrl(imagePath)) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				intent.setType("image/*");
			} else {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.setType("text/plain");
			}

			return intent;
		}

		private Intent buildSmsIntent(String text, String url, String imagePath) {
			String msg;
			if (text != null && url != null) {
				msg = String.format("%s\n\n%s", text, url);
			} else if (text != null) {
				msg = text;
			} else if (url != null) {
				msg = url;
			} else {
				msg = "";
			}

			Intent intent;
			if (isValidUrl(imagePath)) {
				// Apps that handle mms: are only used to pick targets; each is sent an ACTION_SEND
				// carrying the image, pinned to its package.
				Intent mmsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mms:"));
				PackageManager pm = getContainerContext().getPackageManager();
				List<ResolveInfo> resInfo = pm.queryIntentActivities(mmsIntent, 0);
				// Targets are sorted by label; the last becomes the chooser's base intent and the
				// rest go in EXTRA_INITIAL_INTENTS, so labels A, B and C give base C with initial
				// A and B. With no match the result is null.
				if (resInfo.size() > 1) {
					List<Intent> targetedShareIntents = new ArrayList<Intent>();
					Collections.sort(resInfo,new ResolveInfoLabelComparator());
					for (ResolveInfo info : resInfo) {
						Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
						targetedShareIntent.setType("image/*");
						targetedShareIntent.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShareIntent);
					}
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),"Complete action using");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					intent = chooserIntent;
				} else if (resInfo.size() == 1) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, msg);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
					intent.setType("image/*");
					intent.setPackage(resInfo.get(0).activityInfo.packageName);
				} else {
					intent = null;
				}
			} else {
				// Without an image, a plain sms: intent carries the message in the "sms_body"
				// extra.
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
				intent.putExtra("sms_body", msg);
			}

			return intent;
		}

		private Intent buildEmailIntent(String text, String url, String imagePath) {
			String msg;
			if (text != null && url != null) {
				msg = String.format("%s\n\n%s", text, url);
			} else if (text != null) {
				msg = text;
			} else if (url != null) {
				msg = url;
			} else {
				msg = "";
			}

			Intent intent;
			if (isValidUrl(imagePath)) {
				// Same targeting scheme as SMS, but finding apps through mailto:.
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				PackageManager pm = getContainerContext().getPackageManager();
				List<ResolveInfo> resInfo = pm.queryIntentActivities(mailIntent, 0);
				if (resInfo.size() > 1) {
					List<Intent> targetedShareIntents = new ArrayList<Intent>();
					Collections.sort(resInfo,new ResolveInfoLabelComparator());
					for (ResolveInfo info : resInfo) {
						Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
						targetedShareIntent.setType("image/*");
						targetedShareIntent.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShareIntent);
					}
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),"Complete action using");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					intent = chooserIntent;
				} else if (resInfo.size() == 1) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, msg);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
					intent.setType("image/*");
					intent.setPackage(resInfo.get(0).activityInfo.packageName);
				} else {
					intent = null;
				}
			} else {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_TEXT, msg);
			}

			return intent;
		}

		/**
		 * Case-insensitive label order; labels are loaded from the package manager on every
		 * comparison.
		 */
		private class ResolveInfoLabelComparator implements Comparator<ResolveInfo> {
			@Override
			public int compare(ResolveInfo lhs, ResolveInfo rhs) {
				return compareLabels(lhs, rhs);
			}

			public int compareLabels(ResolveInfo lhs, ResolveInfo rhs) {
				PackageManager pm = getContainerContext().getPackageManager();
				CharSequence cs1 = lhs.loadLabel(pm);
				CharSequence cs2 = rhs.loadLabel(pm);
				return cs1.toString().compareToIgnoreCase(cs2.toString());
			}
		}

		private Intent buildTwitterIntent(String text, String url, String imagePath) {
			String msg;
			if (text != null && url != null) {
				// Twitter joins with a comma instead, so "Hi" and "u" give "Hi, u".
				msg = String.format("%s, %s", text, url);
			} else if (text != null) {
				msg = text;
			} else if (url != null) {
				msg = url;
			} else {
				msg = "";
			}

			Intent intent;
			if (isValidUrl(imagePath)) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				intent.setType("image/*");
			} else {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.setType("text/plain");
			}

			// target the first installed Twitter app, if any
			boolean twitterInstalled = false;
			// Pins the intent to the first match whose package starts with com.twitter.android,
			// and returns null when none does.
			List<ResolveInfo> matches = getContainerContext().getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo info : matches) {
				if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
					intent.setPackage(info.activityInfo.packageName);
					twitterInstalled = true;
					break;
				}
			}

			if (!twitterInstalled) {
				intent = null;
			}

			return intent;
		}

		private Intent buildFacebookIntent(String text, String url, String imagePath) {
			String msg;
			// Only the URL is sent to Facebook; the text parameter is not used.
			if (url != null) {
				msg = url;
			} else {
				msg = "";
			}

			Intent intent;
			if (isValidUrl(imagePath)) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
				intent.setType("image/*");
			} else {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.setType("text/plain");
			}

			// target the first installed Facebook app, if any
			boolean facebookInstalled = false;
			// Pins the first match whose package starts with com.facebook.katana, and returns null
			// when none does.
			List<ResolveInfo> matches = getContainerContext().getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo info : matches) {
				if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
					intent.setPackage(info.activityInfo.packageName);
					facebookInstalled = true;
					break;
				}
			}

			if (!facebookInstalled) {
				intent = null;
			}

			return intent;
		}

		/**
		 * Keeps the list in private preferences as {"notifications":[{"notifText","notifDate"}]}.
		 * Stored entries whose date has passed or cannot be parsed are dropped before the new
		 * entry is appended, so entries dated yesterday and tomorrow keep only tomorrow's. A JSON
		 * error stops the copy, keeping entries copied so far.
		 */
		private void saveLocalNotification(String message, String date) {
			JSONArray notificationsArray = new JSONArray();
			Context context = getContainerContext();
			SharedPreferences prefs = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
			if (prefs.contains("ad_notifications")) {
				String adNotificationJSON = prefs.getString("ad_notifications", "");
				try {
					Date now = new Date();
					JSONObject adNotifications = new JSONObject(adNotificationJSON);
					JSONArray notifs = adNotifications.getJSONArray("notifications");
					for (int i = 0; i < notifs.length(); i++) {
						JSONObject notif = notifs.getJSONObject(i);
						Date d = Utils.parseLocalNotificationDate(notif.getString("notifDate"));
						if (d != null && d.getTime() > now.getTime()) {
							notificationsArray.put(notif);
						}
					}
				} catch (Exception ex) {
					// ignore
				}
			}

			try {
				JSONObject newNotification = new JSONObject();
				newNotification.put("notifText", message);
				newNotification.put("notifDate", date);
				notificationsArray.put(newNotification);

				JSONObject updatedAdNotifications = new JSONObject();
				updatedAdNotifications.put("notifications", notificationsArray);

				// apply writes in the background, so a read straight after may not see the change.
				prefs.edit().putString("ad_notifications", updatedAdNotifications.toString()).apply();
			} catch (JSONException ex) {
				// ignore
			}
		}

		@Override
		@JavascriptInterface
		public void scheduleLocalNotification(final String text, final String dateString, final String js_callback) {
			Logger.logDebug("VRVSDK scheduleLocalNotification - text:" + text + ", date:" + dateString);
			postOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Only text presence is checked here; the date check follows.
					if (!isValidUrl(text)) {
						executeCallback(errorResponse("Notification text missing."), js_callback);
					} else {
						Date date = Utils.parseLocalNotificationDate(dateString);
						if (date == null) {
							executeCallback(errorResponse("Notification date missing or invalid."), js_callback);
						} else {
							// Stores the raw date string so the saved form is what
							// parseLocalNotificationDate reads back when pruning.
							saveLocalNotification(text, dateString);
							Utils.scheduleLocalNotification(getContainerContext(), text, date);
							executeCallback("{\"success\":true}", js_callback);
						}
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void setWindowTransparent(final String js_callback) {
			Logger.logDebug("VRVSDK setViewTransparent");
			postOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Reports success even when the AdView is gone.
					if (adViewRef != null && adViewRef.get() != null) {
						adViewRef.get().setBackgroundTransparent();
					}
					executeCallback("{\"success\":true}", js_callback);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void onSubscribeScrollDataListener(final String js_callback) {
			// Subscribing and unsubscribing only acknowledge; onScrollData sends events either
			// way.
			postOnMainThread(new Runnable() {
				@Override
				public void run() {
					executeCallback("{\"success\":true}", js_callback);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void onUnsubscribeScrollDataListener(final String js_callback) {
			postOnMainThread(new Runnable() {
				@Override
				public void run() {
					executeCallback("{\"success\":true}", js_callback);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void sendScrollDataEvent(final String screenSizeJSON, final String scrollStateJSON) {
			// Reposted because executeListener calls loadUrl, which must run on the main thread.
			postOnMainThread(new Runnable() {
				@Override
				public void run() {
					executeListener(screenSizeJSON, scrollStateJSON);
				}
			});
		}
	}
}
