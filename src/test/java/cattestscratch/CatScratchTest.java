package cattestscratch;

import android.app.Activity;

import com.obdaro.android.mln.AppTest;

import host.AppStart;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import timber.log.Timber;

/** Scratch (cattest helper): opens links until an activity shows, idles, prints it. Deleted before the end. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatScratchTest extends AppTest {
    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
            Timber.plant(new Timber.DebugTree());
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> until = (Class<? extends Activity>) Class.forName(System.getProperty("until"));
        int n = 0;
        for (String link : System.getProperty("link").split(" ")) {
            System.out.println("[scratch] ===== " + link);
            Activity a = open(link, until);
            long end = System.currentTimeMillis() + Long.getLong("wait", 5000);
            idleUntil(() -> System.currentTimeMillis() > end);
            Scratch.act(a);
            AppStart.print(a);
            Files.copy(new File("target/screen.png").toPath(), new File("/tmp/cattest-screen" + (n++) + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("[host] calls: " + backend.calls);
    }
}
