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
    public static void up() throws Exception { backend = LocalBackend.startForApp(); }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<StreamingAudioService> sc = Robolectric.buildService(StreamingAudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamingAudioService.class), sc.get().onBind(new Intent()));
        String link = System.getProperty("wxlink");
        Intent first = new RouterActivity.IntentBuilder(System.currentTimeMillis()).setUri(MlnUris.parseUri(link), "link").createIntent(app);
        Activity top = AppStart.run(app, first, com.obdaro.android.mln.categoryviewer.ViewCategoryActivity.class, 60_000);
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
        AppStart.print(top);
        backend.stop();
    }
}
