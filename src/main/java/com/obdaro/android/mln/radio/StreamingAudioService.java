/*
 * Hosts a StreamingAudioController and plays lists of audio entries, driven both by ACTION_START
 * and ACTION_STOP intents and by bound clients that reach the controller through AudioBinder. A
 * bind count, guarded by synchronized(this), tracks clients. When the last one unbinds, the
 * service does one of three things: it moves to the foreground with a notification if the
 * controller is not stopped, stops itself if the controller is unused, or schedules an idle
 * watchdog. Controller state callbacks refresh that notification. Audibility changes take or drop
 * the wifi lock and the noisy-audio receiver as a pair.
 */
package com.obdaro.android.mln.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The controller is handed this twice: once as its audible listener through the constructor and
 * once as its state listener through registration.
 */
public class StreamingAudioService extends Service implements StreamingAudioController.OnMediaAudibleListener, StreamingAudioController.OnStateChangedListener {
  private static final String TAG = StreamingAudioService.class.getSimpleName();
  private StreamingAudioController audioController;
  public static final String WIFI_LOCK_TAG = TAG + ".wifilock";
  public static final String ACTION_START = TAG + ".action.START";
  public static final String ACTION_STOP = TAG + ".action.STOP";
  public static final String EXTRA_PLAYABLES = TAG + ".EXTRA_PLAYABLES";
  public static final String EXTRA_PLAY_INDEX = TAG + ".EXTRA_PLAY_INDEX";

  //Maximum time the service will run before shutting down while not bound by anyone.
  private static final int SERVICE_IDLE_TIMEOUT = 10 * 60 * 1000; // in MS

  /**
   * Request code for the notification's content intent; the play and stop PendingIntents use this
   * value plus 1 and plus 2 so the three stay distinct.
   */
  private static final int PI_REQUEST_CODE = 42134213;
  /**
   * The same id is passed to startForeground and to every notify call, so each update replaces the
   * one notification in place.
   */
  private static final int NOTIFICATION_CODE = 42134223;

  /**
   * Created in onCreate and held only between an audible and a non-audible focus callback.
   */
  private WifiManager.WifiLock mWifiLock;
  private Handler mHandler;
  /**
   * Non-null means an idle timeout is posted on mHandler; startServiceTimeoutWatchdog requires it
   * to be null.
   */
  private Runnable mWatchdog = null;

  private Notification mNotification = null;
  private NotificationManager mNotificationManager = null;
  private RemoteViews mNotificationRemoteView = null;
  /**
   * Replaced on every updateNotification; the field keeps the target strongly reachable while
   * Picasso, which holds targets weakly, finishes the load.
   */
  private NotificationImageTarget mNotificationImageTarget = null;
  private Bitmap mAppIcon = null;

  private NoisyAudioStreamReciever mNoisyListener = null;
  private IntentFilter mNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
  private AudioBinder mBinder = new AudioBinder();

  /**
   * Read and written only inside synchronized(this) blocks.
   */
  private int mBindCount = 0;

  /**
   * Creates an intent to start playback of a list of audio using this service
   *
   * @param context    Context to use in the creation
   * @param entries    List of all the playables you can choose from
   * @param index      Index to start actually playing at
   * @return           newly created Intent object configured for playback
   */
  public static Intent newPlayIntent(Context context, List<PlayableAudioEntry> entries, int index) {
    Preconditions.checkArgument((entries != null) && (!entries.isEmpty()), "Must specify a valid list of playable audio");
    // For example, with 3 entries the index must be 0, 1 or 2, so index 3 throws
    // IllegalArgumentException.
    Preconditions.checkArgument((index >= 0) && (index < entries.size()), String.format("Play index (%s) must be with the list of entries (size %s)", index, entries.size()));

    final Intent i = new Intent(context, StreamingAudioService.class);
    i.setAction(ACTION_START);
    // ImmutableList.copyOf throws on null elements, so a list with a null entry fails here; the
    // ArrayList copy is the type putExtra accepts for a parcelable list.
    final ImmutableList<PlayableAudioEntry> playList = ImmutableList.copyOf(entries);
    i.putExtra(EXTRA_PLAYABLES, new ArrayList<>(playList));
    i.putExtra(EXTRA_PLAY_INDEX, index);
    return i;
  }

  public static Intent newPlayIntent(Context context, PlayableAudioEntry pae) {
    return newPlayIntent(context, ImmutableList.of(pae), 0);
  }

  /**
   * Binds a service connection to this service for the purpose of sending direction to
   * the audio playback.
   *
   * @param context     Context to use for creating the binding request
   * @param connection  Connection object that is bound to an activity or fragment that
   *                    wishes to control audio playback.
   */
  public static void bind(Context context, AudioServiceConnection connection) {
    Intent serviceIntent = new Intent(context, StreamingAudioService.class);
    // Flags of 0 omit BIND_AUTO_CREATE, so binding never creates the service; the connection only
    // completes once the service has been started.
    context.bindService(serviceIntent, connection, 0);
  }

  /**
   * Created lazily and then reused, so unregisterReceiver in releaseLocks gets the same instance
   * that registerReceiver got.
   */
  private NoisyAudioStreamReciever getNoisyListener() {
    if(mNoisyListener == null) {
      mNoisyListener = new NoisyAudioStreamReciever(audioController);
    }
    return mNoisyListener;
  }

  @Override
  public void onCreate() {
    Timber.i("Creating Audio service");
    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    audioController = new StreamingAudioController(this, this);
    audioController.registerOnStateChangedListener(this);
    // Full wifi mode keeps the radio on for streaming while the lock is held.
    mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
    // The Handler binds to the thread running onCreate; the watchdog runs on that thread.
    mHandler = new Handler();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Timber.i("Service is ending, tearing down StreamingAudioController");
    clearNotification();
    audioController.teardown();
    audioController = null;

    // Releasing only when held avoids the exception an unheld release would throw during teardown.
    if (mWifiLock.isHeld()) {
      mWifiLock.release();
    }
    mWifiLock = null;
    mHandler = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Timber.d("SRS start command called! intent=%s flags=%s startid=%s", intent, flags, startId);
    // A null intent carries no action, so all this app's notifications are cancelled and nothing
    // else happens.
    if (intent == null) {
      mNotificationManager.cancelAll();
    } else {
      final String action = intent.getAction();
      final Bundle extras = intent.getExtras();

      if (ACTION_START.equals(action)) {
        // A play request means the service is needed again, so any pending idle shutdown is
        // cancelled.
        if (mWatchdog != null) {
          mHandler.removeCallbacks(mWatchdog);
          mWatchdog = null;
        }
        List<PlayableAudioEntry> playables = null;
        int playIndex = -1;

        if (extras != null) {
          playables = extras.getParcelableArrayList(EXTRA_PLAYABLES);
          playIndex = extras.getInt(EXTRA_PLAY_INDEX, -1);
        }

        // Notification play button: no extras, so playables is null and the index is -1, which
        // toggles. An intent carrying only index 2 calls playStreamAt(2). A newPlayIntent intent
        // carries both values and replaces the playlist.
        if (playables == null) {
          if (playIndex == -1) {
            audioController.togglePlayPause();
          } else {
            audioController.playStreamAt(playIndex);
          }
        } else {
          audioController.playStreams(playables, playIndex);
        }
      } else if (ACTION_STOP.equals(action)) {
        Timber.i("Stop was issued... close down the audio service");
        audioController.stop();
        // clearNotification also removes any pending watchdog, so the startServiceTimeoutWatchdog
        // precondition below holds.
        clearNotification();
        synchronized (this) {
          // Only unbound services arm the timeout; a bound client keeps the service alive.
          if (mBindCount == 0) {
            startServiceTimeoutWatchdog();
          }
        }
      }
    }
    // The system does not recreate the service after it is killed, so a null intent only reaches
    // onStartCommand in unusual restarts.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    synchronized (this) {
      mBindCount++;
      Timber.d("Service is bound, count is now %s", mBindCount);
      // While any client is bound, the service leaves the foreground, shows no notification and
      // cancels any pending idle timeout.
      clearNotification();
    }
    return mBinder;
  }

  /**
   * The system guarantees that all clients already served will have their unbindService(ServiceConnection)
   * method called when a complete restart of the service takes place, so the mBindCount should
   * already be 0.
   */
  @Override
  public void onRebind(Intent intent) {
    super.onRebind(intent);
    synchronized (this) {
      // Works with onUnbind returning true: later binds arrive here instead of onBind, and the
      // count still goes up.
      mBindCount++;
      Timber.d("Service is rebound, count is now %s", mBindCount);
      clearNotification();
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    super.onUnbind(intent);
    synchronized (this) {
      mBindCount--;
      Timber.d("Service unbound, count is now %s", mBindCount);

      // When the last client leaves: an active controller keeps the service in the foreground
      // through the notification, an unused one stops it at once, and a stopped one with content
      // waits SERVICE_IDLE_TIMEOUT.
      if (mBindCount == 0) {
        //no one is bound, if there are no playables just stop the service
        if (!audioController.isStopped()) {
          initializeNotification();
        } else if (audioController.isUnused()) {
          Timber.i("Stopping service: there are no bound clients and StreamingAudioController is %s", audioController.getState());
          stopSelf();
        } else {
          startServiceTimeoutWatchdog();
        }
      }
    }
    // Returning true asks the system to call onRebind for future binds.
    return true;
  }

  private void getLocks() {
    // Throws IllegalStateException if already held, so audible and non-audible callbacks must
    // alternate, starting with audible.
    Preconditions.checkState(!mWifiLock.isHeld(), "Getting wifilock while its already held, possibly leaking wifilocks");
    //TODO Figure out consistent behavior here.  Streams might want and need the CPU to stay on while the screen is off, is the wifilock enough?
    Timber.i("Getting wifilock");
    mWifiLock.acquire();
    // The noisy receiver is registered only while audio is audible and is unregistered with the
    // lock.
    registerReceiver(getNoisyListener(), mNoisyIntentFilter);
  }

  private void releaseLocks() {
    Preconditions.checkState(mWifiLock.isHeld(), "Attempting to release a wake lock that wasn't currently held");
    Timber.i("Releasing wifilock");
    mWifiLock.release();
    unregisterReceiver(getNoisyListener());
  }

  @Override
  public void onAudioFocusChanged(boolean isAudible) {
    Timber.d("Audio focus changed: isAudible=%b, audio controller state = %s", isAudible, audioController.getState());
    if (isAudible) {
      getLocks();
    } else {
      releaseLocks();
    }
  }

  private void initializeNotification() {
    // Built once; clearNotification resets mNotification, so the next call builds a fresh one.
    if (mNotification == null) {

      mNotificationRemoteView = new RemoteViews(getPackageName(), R.layout.audio_notification_layout);

      Intent activityIntent = new RouterActivity.IntentBuilder(MobileLocalNews.getClock().timestamp()).resumeApp(true).createIntent(this);
      // Tapping the notification body opens RouterActivity asking it to resume the app.
      PendingIntent contentIntent = PendingIntent.getActivity(this, PI_REQUEST_CODE, activityIntent, 0);

      Intent playIntent = new Intent(this, StreamingAudioService.class);
      // No extras, so onStartCommand treats this as a play or pause toggle.
      playIntent.setAction(ACTION_START);

      PendingIntent playPi = PendingIntent.getService(this, PI_REQUEST_CODE + 1, playIntent, 0);

      Intent stopIntent = new Intent(this, StreamingAudioService.class);
      stopIntent.setAction(ACTION_STOP);

      PendingIntent stopPi = PendingIntent.getService(this, PI_REQUEST_CODE + 2, stopIntent, 0);

      mNotificationRemoteView.setOnClickPendingIntent(R.id.playButton, playPi);
      mNotificationRemoteView.setOnClickPendingIntent(R.id.closeButton, stopPi);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext())
          .setOngoing(true)
          .setSmallIcon(R.drawable.status_icon)
          .setContent(mNotificationRemoteView)
          .setContentIntent(contentIntent);

      mNotification = builder.build();
      // The views are filled before startForeground so the first posted notification already shows
      // the title and button state.
      updateNotification();
      // Putting the service in the foreground makes it less likely to be killed while it plays
      // unbound.
      startForeground(NOTIFICATION_CODE, mNotification);
    }
  }

  private void updateNotification() {
    // Throws NullPointerException if the controller has no current stream.
    PlayableAudioEntry current = Preconditions.checkNotNull(audioController.getCurrentStream());
    if (!Strings.isNullOrEmpty(current.imageUrl)) {
      //TODO Find version of this that forces the correct image size instead of resizing after download
      mNotificationImageTarget = new NotificationImageTarget();
      // Loading is asynchronous; NotificationImageTarget sets the image and reposts the
      // notification when the bitmap arrives or fails.
      Picasso.with(StreamingAudioService.this).load(current.imageUrl).resize(128, 128).into(mNotificationImageTarget);
    } else {
      mNotificationRemoteView.setImageViewBitmap(R.id.stationImage, getApplicationIcon());
    }

    if (!Strings.isNullOrEmpty(current.title)) {
      mNotificationRemoteView.setTextViewText(R.id.titleText, current.title);
      mNotificationRemoteView.setViewVisibility(R.id.titleText, View.VISIBLE);
    } else {
      mNotificationRemoteView.setViewVisibility(R.id.titleText, View.GONE);
    }

    // The button shows pause while playing and play otherwise; either way its PendingIntent sends
    // the same toggle intent.
    if (audioController.isPlaying()) {
      mNotificationRemoteView.setImageViewResource(R.id.playButton, R.drawable.notification_pause);
    } else {
      mNotificationRemoteView.setImageViewResource(R.id.playButton, R.drawable.notification_play);
    }
  }

  private void sendNotification() {
    // Does nothing unless the service is in the foreground after the last unbind, so bound clients
    // never see state notifications.
    if (mNotification != null) {
      updateNotification();
      mNotificationManager.notify(NOTIFICATION_CODE, mNotification);
    }
  }

  private void clearNotification() {
    if (mNotification != null) {
      // Passing true also removes the notification from the status bar.
      stopForeground(true);
      mNotification = null;
    }
    if (mWatchdog != null) {
      Timber.d("Clearing ServiceTimeout Watchdog");
      mHandler.removeCallbacks(mWatchdog);
      mWatchdog = null;
    }
  }

  @NonNull
  private Bitmap getApplicationIcon() {
    // A BitmapDrawable's bitmap is returned without caching, so mAppIcon only caches icons that
    // had to be drawn into a new bitmap.
    if (mAppIcon == null) {
      Drawable icon = null;
      try {
        icon = getPackageManager().getApplicationIcon(getPackageName());
      } catch (PackageManager.NameNotFoundException pnnfe) {
        Timber.e("PackageManager was unable to find us as an installed application");
      }
      Preconditions.checkNotNull(icon, "Unable to find app icon");

      if (icon instanceof BitmapDrawable) {
        return ((BitmapDrawable) icon).getBitmap();
      }
      // The bitmap takes the drawable's intrinsic size, and the canvas bounds make the drawable
      // fill it exactly.
      mAppIcon = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.RGB_565);
      Canvas canvas = new Canvas(mAppIcon);
      icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      icon.draw(canvas);
    }
    return mAppIcon;
  }

  /**
   * Starts a watchdog timer to close down the service if there are no clients bound.  Because
   * we don't want the service running indefinitely, this will run for SERVICE_IDLE_TIMEOUT
   * milliseconds
   */
  private void startServiceTimeoutWatchdog() {
    Preconditions.checkState(mWatchdog == null, "Attempting to start the StreamingAudioService watchdog timer when one already exists");
    Timber.d("Service may no longer be needed, start service idle watchdog");
    mWatchdog = new Runnable() {
      @Override
      public void run() {
        fireServiceTimeoutWatchdog();
      }
    };
    // 10 × 60 × 1000 = 600000 ms, which is ten minutes.
    mHandler.postDelayed(mWatchdog, SERVICE_IDLE_TIMEOUT);
  }

  /**
   * When the watchdog timer Runnable fires, we should shutdown the service if there are no clients bound and
   * the StreamingAudioController isn't working on anything
   */
  private void fireServiceTimeoutWatchdog() {
    synchronized (this) {
      // If a client bound or playback resumed without clearing the watchdog, this throws
      // IllegalStateException and stopSelf is not reached.
      Preconditions.checkState((mBindCount == 0) && (audioController.isStopped()), String.format("ServiceTimeoutWatchdog fired but we aren't idle: mBindCount=%d audioController state=%s", mBindCount, audioController.getState()));
    }
    Timber.i("ServiceTimeoutWatchdog fired.  Time to stop the service due to inactivity");
    stopSelf();
  }

  @Override
  public void onLoading() {
    // Loading, playing and stopping each repaint the notification; buffering and new stream lists
    // leave it unchanged.
    sendNotification();
  }

  @Override
  public void onBuffering() {
    //No-op
  }

  @Override
  public void onPlaying() {
    sendNotification();
  }

  @Override
  public void onStopped() {
    //TODO why doesn't this drop out again when stopping
    sendNotification();
  }

  @Override
  public void onNewStreams() {
    //No-op
  }

  /**
   * Gives bound clients the same controller the service drives; after onDestroy it returns null.
   */
  public class AudioBinder extends Binder {
    public StreamingAudioController getAudioController() {
      return audioController;
    }
  }

  /**
   * The weak reference keeps the receiver from holding the controller alive; once that controller
   * is collected, broadcasts are ignored.
   */
  private static class NoisyAudioStreamReciever extends BroadcastReceiver {
    final WeakReference<StreamingAudioController> wAudioController;

    public NoisyAudioStreamReciever(StreamingAudioController controller) {
      wAudioController = new WeakReference<>(controller);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      StreamingAudioController controller = wAudioController.get();
      if (controller != null) {
        // The system sends ACTION_AUDIO_BECOMING_NOISY when output is about to switch to the
        // speaker, so playing audio is paused and audio that is already paused stays that way.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
          if(controller.isPlaying()) { //Only bother togglePlayPause if we are playing
            controller.togglePlayPause();
          }
        }
      }
    }
  }

  /**
   * Both results write into the shared remote view, then repost only if the notification still
   * exists; after clearNotification, the image waits in the view until the next notification is
   * built.
   */
  private class NotificationImageTarget implements Target {
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
      mNotificationRemoteView.setImageViewBitmap(R.id.stationImage, getApplicationIcon());
      if (mNotification != null) {
        mNotificationManager.notify(NOTIFICATION_CODE, mNotification);
      } else {
        Timber.w("Image target for notification completed but the notification was cleared");
      }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
      //No-Op
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      mNotificationRemoteView.setImageViewBitmap(R.id.stationImage, bitmap);
      if (mNotification != null) {
        mNotificationManager.notify(NOTIFICATION_CODE, mNotification);
      } else {
        Timber.w("Image target for notification completed but the notification was cleared");
      }
    }
  }
}
