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

    static void dump(View v, String indent) {
        if (!v.isShown()) return;
        String extra = v instanceof android.widget.ImageView ? " drawable=" + ((android.widget.ImageView) v).getDrawable() : "";
        if (v instanceof TextView) extra += " text=" + ((TextView) v).getText();
        if (v instanceof android.webkit.WebView) {
            org.robolectric.shadows.ShadowWebView sw = shadowOf((android.webkit.WebView) v);
            extra += " url=" + sw.getLastLoadedUrl();
            if (sw.getLastLoadDataWithBaseURL() != null) extra += " base=" + sw.getLastLoadDataWithBaseURL().baseUrl + " data=" + sw.getLastLoadDataWithBaseURL().data.replaceAll("\\s+", " ");
        }
        System.out.println("[dump] " + indent + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + extra);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    static void act(Activity a) throws Exception {
        click(a, "Close");
        if (Boolean.getBoolean("dump")) dump(a.findViewById(android.R.id.content), "");
        int swipes = Integer.getInteger("swipes", 0);
        for (int i = 0; i < swipes; i++) {
            android.support.v4.view.ViewPager p = (android.support.v4.view.ViewPager) a.findViewById(com.obdaro.android.mln.R.id.articlePager);
            p.setCurrentItem(p.getCurrentItem() + 1);
            for (int k = 0; k < 20; k++) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100); }
            Object item = p.getAdapter().instantiateItem(p, p.getCurrentItem());
            System.out.println("[scratch] page " + p.getCurrentItem() + " of " + p.getAdapter().getCount() + ": " + item);
        }
        for (String s : System.getProperty("clicks", "").split(",")) if (!s.isEmpty()) { click(a, s); Thread.sleep(1500); shadowOf(android.os.Looper.getMainLooper()).idle(); }
    }
}
