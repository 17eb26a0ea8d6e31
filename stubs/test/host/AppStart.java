// The host's part of starting the app (Robolectric is this app's host): starts the local backend stand-in,
// lets Robolectric create MobileLocalNews from the manifest, starts the manifest's launcher activity the way a
// launcher does (or hands an mln:// link to RouterActivity, as a notification does: -Dlink=mln://...),
// follows each activity the app starts until it settles (running the app's services as the system does: see
// runServices), then prints the screen and writes a PNG of it.
// Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=mln://local/nav/10/100] [-Dlog=true]
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static LocalBackend backend;
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static final Map<String, IBinder> binders = new HashMap<>();
    private static final Map<String, Boolean> bound = new HashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
    private static Application servicesApp;
    private static int startId;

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
        print(top, "screen");
        // the screens still open beneath it, as Back would show them
        List<Activity> beneath = new ArrayList<>(controllers.keySet());
        for (int i = beneath.size() - 1, n = 2; i >= 0; i--) {
            Activity a = beneath.get(i);
            if (a != top && !a.isFinishing() && !a.isDestroyed()) print(a, "screen-" + n++);
        }
    }

    /**
     * Starts the intent and every activity the app starts after it; returns the one showing when it settles
     * (nothing new started for a while), or as soon as an activity of class {@code until} is started.
     */
    public static Activity run(Application app, Intent first, Class<? extends Activity> until, long timeoutMs)
            throws Exception {
        runServices(app);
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
                controllers.put(c.get(), c);
                quietSince = System.currentTimeMillis();
            }
            pending.clear();
            shadowOf(Looper.getMainLooper()).idle();
            runServices(app);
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
     * The system's part for the app's own services (Robolectric creates none unless told): one instance of each
     * service of the manifest, made at the first call for an app; a bound connection gets its binder, and
     * each call hands it the intents the app passed to startService() (onStartCommand) and runs its onUnbind
     * when its last client has left (onRebind when one comes back). The host decodes no media: every source
     * a MediaPlayer is given prepares at once and lasts ten minutes.
     */
    @SuppressWarnings("unchecked")
    public static void runServices(Application app) throws Exception {
        if (servicesApp != app) {
            servicesApp = app;
            services.clear();
            controllers.clear();
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo s : info.services == null ? new ServiceInfo[0] : info.services) {
                if (!s.name.startsWith(app.getPackageName())) continue;
                Intent intent = new Intent().setClassName(app, s.name);
                // Every service of the package is created here, and its onBind runs, before any
                // client starts or binds it. On Android, a service is created only when it is
                // first started or bound, and onBind runs only when the first client binds.
                ServiceController<? extends Service> c = Robolectric.buildService((Class<? extends Service>) Class.forName(s.name), intent).create();
                binders.put(s.name, c.get().onBind(intent));
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binders.get(s.name));
                services.put(s.name, c);
                // Every service counts as bound from the start. So the first pass below runs
                // onUnbind on any service that has no client, even though none ever bound. Android
                // runs onUnbind only after a bound client leaves.
                bound.put(s.name, true);
            }
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> c = next.getComponent() == null ? null : services.get(next.getComponent().getClassName());
            // Flags are always 0, so no start is ever marked as a redelivery or a retry the way
            // Android can mark one.
            if (c != null) c.withIntent(next).startCommand(0, ++startId);
        }
        Map<?, ?> connected = (Map<?, ?>) field(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        for (Map.Entry<String, ServiceController<? extends Service>> s : services.entrySet()) {
            boolean clients = false;
            for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
                Object data = connected.get(c);
                clients |= data != null && s.getKey().equals(((ComponentName) field(data, "componentNameForBindService")).getClassName());
            }
            if (bound.put(s.getKey(), clients) != clients) {
                if (clients) s.getValue().rebind(); else s.getValue().unbind();
            }
        }
    }

    /** Ends every activity the host started that is still open, as the system does when the process ends. */
    public static void endActivities() {
        for (ActivityController<? extends Activity> c : controllers.values()) {
            if (c.get().isDestroyed()) continue;
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("[host] ending " + c.get().getClass().getName() + ": " + e);
            }
        }
        controllers.clear();
    }

    /** The controller of an activity the host started, to take it on through its lifecycle as the system would. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** What a client of one of the app's services gets when it binds (see {@link #runServices}). */
    public static IBinder binder(Class<? extends Service> cls) {
        return binders.get(cls.getName());
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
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

    public static void print(Activity top, String name) throws Exception {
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
        File png = new File("target/" + name + ".png");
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
