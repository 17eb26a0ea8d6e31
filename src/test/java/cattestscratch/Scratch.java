package cattestscratch;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

class Scratch {
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        System.out.println("[scratch] click " + text + " -> " + v);
        if (v != null) v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void act(Activity a) throws Exception {
        click(a, "Close");
        for (String s : System.getProperty("clicks", "").split(",")) if (!s.isEmpty()) { click(a, s); Thread.sleep(1500); shadowOf(android.os.Looper.getMainLooper()).idle(); }
    }
}
