// The host's part of starting the app (Robolectric is this app's host): starts the local backend stand-in,
// lets Robolectric create MobileLocalNews from the manifest, starts the manifest's launcher activity the way a
// launcher does (or hands an mln:// link to RouterActivity, as a notification does: -Dlink=mln://...),
// follows each activity the app starts until it settles, then prints the screen and writes a PNG of it.
// Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=mln://local/nav/10/100] [-Dlog=true]
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.LocalBackend;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.mlndata.uri.MlnUris;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static LocalBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = LocalBackend.startForApp();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
            Timber.plant(new Timber.DebugTree());
        }
        String link = System.getProperty("link", "");
        Intent first;
        if (link.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            first = main.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            first = new RouterActivity.IntentBuilder(System.currentTimeMillis())
                    .setUri(MlnUris.parseUri(link), "link").createIntent(app);
        }
        Activity top = run(app, first, null, 60_000);
        print(top);
    }

    /**
     * Starts the intent and every activity the app starts after it; returns the one showing when it settles
     * (nothing new started for a while), or as soon as an activity of class {@code until} is started.
     */
    public static Activity run(Application app, Intent first, Class<? extends Activity> until, long timeoutMs)
            throws Exception {
        bindAppServices(app);
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        List<Intent> pending = new ArrayList<>();
        pending.add(first);
        long end = System.currentTimeMillis() + timeoutMs, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            for (Intent intent : pending) {
                System.out.println("[host] starting " + intent.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
                // as on a device, an activity that finishes in onCreate is not started
                if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
                started.add(c);
                quietSince = System.currentTimeMillis();
            }
            pending.clear();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) pending.add(0, next); // newest comes first
            }
            Activity showing = showing(started);
            Activity wanted = newest(started, until);
            if (wanted != null) return wanted;
            if (pending.isEmpty()) {
                if (until == null && System.currentTimeMillis() - quietSince > 8000 && showing != null) break;
                Thread.sleep(100);
            }
        }
        return showing(started);
    }

    /**
     * As on a device, a bound connection gets the binder of the app's own service (Robolectric hands null
     * unless told): creates each service of the app's manifest and registers its binder for its intent.
     */
    @SuppressWarnings("unchecked")
    private static void bindAppServices(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) return;
        for (ServiceInfo s : info.services) {
            if (!s.name.startsWith(app.getPackageName())) continue;
            Intent intent = new Intent().setClassName(app, s.name);
            Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(s.name), intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    private static Activity newest(List<ActivityController<? extends Activity>> started, Class<? extends Activity> cls) {
        for (int i = started.size() - 1; cls != null && i >= 0; i--) {
            Activity a = started.get(i).get();
            if (cls.isInstance(a) && !a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    private static Activity showing(List<ActivityController<? extends Activity>> started) {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    public static void print(Activity top) throws Exception {
        if (top == null) {
            System.out.println("[host] no activity is showing");
            return;
        }
        View decor = top.getWindow().getDecorView();
        System.out.println("[host] screen: " + top.getClass().getName() + " \"" + top.getTitle() + "\"");
        List<String> texts = new ArrayList<>();
        texts(decor, texts);
        for (String t : texts) System.out.println("[host]   " + t);
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] wrote " + png.getAbsolutePath());
    }

    private static void texts(View v, List<String> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), into);
        }
    }
}
