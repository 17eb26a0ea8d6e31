package wxscratch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import backend.LocalBackend;
import host.AppStart;

import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.radio.StreamingAudioService;
import com.obdaro.mlndata.uri.MlnUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WxScratchTest {
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), cls); if (t != null) return t; }
        return null;
    }

    static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
    }

    static LocalBackend backend;
    @org.junit.BeforeClass
    public static void up() throws Exception { if (System.getProperty("wxdata") != null) { backend = new LocalBackend(new java.io.File(System.getProperty("wxdata"))).start(); System.setProperty("mln.backend", backend.url()); } else backend = LocalBackend.startForApp(); }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        timber.log.Timber.plant(new timber.log.Timber.Tree() { protected void log(int p, String tag, String msg, Throwable t) { if (msg.contains("Ad") || msg.contains("Event")) System.out.println("[timber] " + msg); } });
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 10));
        ServiceController<StreamingAudioService> sc = Robolectric.buildService(StreamingAudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamingAudioService.class), sc.get().onBind(new Intent()));
        String link = System.getProperty("wxlink");
        Intent first = new RouterActivity.IntentBuilder(System.currentTimeMillis()).setUri(MlnUris.parseUri(link), "link").createIntent(app);
        Class<? extends Activity> until = System.getProperty("wxmode", "").startsWith("welcome") ? com.obdaro.android.mln.app.activity.WarmWelcomeActivity.class : com.obdaro.android.mln.categoryviewer.ViewCategoryActivity.class;
        Activity top = AppStart.run(app, first, until, 60_000);
        if (System.getProperty("wxmode", "").startsWith("welcome")) {
            View d = top.getWindow().getDecorView();
            d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            d.layout(0, 0, 480, 800);
            settle(2000);
            android.support.v4.view.ViewPager pager = top.findViewById(com.obdaro.android.mln.R.id.view_pager);
            System.out.println("[wx] welcome pages=" + pager.getAdapter().getCount());
            android.content.SharedPreferences prefs = com.obdaro.android.mln.application.MobileLocalNews.getSharedPreferences(app);
            System.out.println("[wx] before optin=" + com.obdaro.android.mln.application.Persistence.getUserOptInStatus(prefs) + " wxPrompted=" + com.obdaro.android.mln.application.Persistence.wasUserPromptedForWeather(prefs));
            if ("welcomeback".equals(System.getProperty("wxmode"))) { top.onBackPressed(); settle(500); } else
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                View btn = top.findViewById(com.obdaro.android.mln.R.id.progress_one).findViewById(com.obdaro.android.mln.R.id.progress_button);
                if (pager.getCurrentItem() % 2 == 1) btn = top.findViewById(com.obdaro.android.mln.R.id.progress_two).findViewById(com.obdaro.android.mln.R.id.progress_button);
                System.out.println("[wx] click on page " + pager.getCurrentItem() + " label=" + ((android.widget.TextView) btn).getText());
                btn.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
                settle(500);
            }
            System.out.println("[wx] after optin=" + com.obdaro.android.mln.application.Persistence.getUserOptInStatus(prefs) + " wxPrompted=" + com.obdaro.android.mln.application.Persistence.wasUserPromptedForWeather(prefs) + " finishing=" + top.isFinishing()
                + " channels=" + com.obdaro.android.mln.application.MobileLocalNews.getWeatherModule().getManager().getAllChannels().size());
            backend.stop();
            return;
        }
        View decor = top.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        settle(3000);
        WebView wv = find(decor, WebView.class);
        System.out.println("[wx] top=" + top.getClass().getSimpleName() + " webview=" + (wv == null ? null : shadowOf(wv).getLastLoadedUrl()));
        if ("radar".equals(System.getProperty("wxmode"))) {
            View layers = decor.findViewById(com.obdaro.android.mln.R.id.layer_selection_button);
            System.out.println("[wx] layers button " + layers);
            layers.performClick();
            settle(500);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView lv = d.getListView();
            System.out.println("[wx] layer dialog items=" + lv.getCount());
            shadowOf(lv).performItemClick(1);
            settle(5000);
        }
        if ("select".equals(System.getProperty("wxmode"))) {
            app.startActivity(com.obdaro.android.mln.app.activity.ChannelSelectionActivity.newIntent(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Activity sel = AppStart.run(app, shadowOf(app).getNextStartedActivity(), com.obdaro.android.mln.app.activity.ChannelSelectionActivity.class, 15_000);
            AppStart.print(sel);
            sel.findViewById(com.obdaro.android.mln.R.id.add_location_button).performClick();
            settle(1000);
            android.app.DialogFragment f = (android.app.DialogFragment) sel.getFragmentManager().findFragmentByTag(com.obdaro.android.mln.app.activity.ChannelSelectionActivity.TAG + ".FRAGMENT_SEARCH");
            com.obdaro.android.mln.app.ui.weather.search.WeatherSearchCompleteView sv = f.getDialog().findViewById(com.obdaro.android.mln.R.id.search_view);
            sv.setText("arden");
            settle(3000);
            System.out.println("[wx] suggestions=" + sv.getAdapter().getCount() + " first=" + (sv.getAdapter().getCount() > 0 ? ((com.obdaro.mlndata.channels.weather.WeatherContentChannel) sv.getAdapter().getItem(0)).getName() : null));
            sv.performCompletion();
            sv.getOnItemClickListener().onItemClick(null, null, 0, 0);
            settle(500);
            com.obdaro.android.mln.app.data.CurrentWeatherState st = com.obdaro.android.mln.application.MobileLocalNews.getWeatherModule().getState();
            System.out.println("[wx] active=" + st.getUserActivatedChannelId() + " finishing=" + sel.isFinishing());
        }
        if ("radio".equals(System.getProperty("wxmode"))) {
            View ctl = decor.findViewById(com.obdaro.android.mln.R.id.radio_control);
            ctl.performClick();
            Intent si = null; for (Intent n; (n = shadowOf(app).getNextStartedService()) != null; ) { System.out.println("[wx] svc " + n + " " + n.getAction()); if (StreamingAudioService.ACTION_START.equals(n.getAction())) si = n; }
            System.out.println("[wx] started service " + si);
            sc.withIntent(si).startCommand(0, 1);
            settle(3000);
            com.obdaro.android.mln.radio.StreamingAudioController c = ((StreamingAudioService.AudioBinder) sc.get().onBind(new Intent())).getAudioController();
            System.out.println("[wx] radio state=" + c.getState() + " current=" + (c.getCurrentStream() == null ? null : c.getCurrentStream().audioUrl));
            Intent stop = new Intent(app, StreamingAudioService.class).setAction(StreamingAudioService.ACTION_STOP);
            sc.withIntent(stop).startCommand(0, 2);
            settle(500);
            System.out.println("[wx] radio after stop state=" + c.getState());
            ctl.performClick();
            Intent si2 = null; for (Intent n; (n = shadowOf(app).getNextStartedService()) != null; ) { if (StreamingAudioService.ACTION_START.equals(n.getAction())) si2 = n; }
            System.out.println("[wx] restarted via " + si2 + " / toggle");
            if (si2 != null) sc.withIntent(si2).startCommand(0, 3);
            settle(2000);
            System.out.println("[wx] radio after replay state=" + c.getState());
        }
        if ("wxact".equals(System.getProperty("wxmode"))) {
            for (String type : new String[]{"forecast", "radar"}) {
                Intent wi = com.obdaro.android.mln.app.activity.WeatherFragmentActivity.newIntent(app, android.net.Uri.parse("https://weather.backend.local/wx?type=" + type + "&channel=wx-28801"));
                Activity w = AppStart.run(app, wi, com.obdaro.android.mln.app.activity.WeatherFragmentActivity.class, 15_000);
                View d = w.getWindow().getDecorView();
                d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                d.layout(0, 0, 480, 800);
                settle(4000);
                WebView fw = find(d, WebView.class);
                System.out.println("[wx] " + type + " title=" + w.getTitle() + " webview=" + (fw == null ? null : shadowOf(fw).getLastLoadedUrl()));
                top = w;
            }
        }
        if ("video".equals(System.getProperty("wxmode"))) {
            Intent vi = com.obdaro.android.mln.video.MediaViewerActivity.newIntent(app, new com.obdaro.mlndata.uri.MlnNavUri("20", "200"), "video-3001", 0, com.obdaro.mlndata.content.impl.MediaItem.MediaType.VIDEO);
            Activity v = AppStart.run(app, vi, com.obdaro.android.mln.video.MediaViewerActivity.class, 15_000);
            settle(4000);
            android.widget.VideoView vv = v.findViewById(com.obdaro.android.mln.R.id.videoView);
            System.out.println("[wx] video uri=" + shadowOf(vv).getVideoURIString() + " playing=" + vv.isPlaying() + " state=" + shadowOf(vv).getCurrentVideoState());
            top = v;
        }
        AppStart.print(top);
    }
}
