package com.obdaro.android.mln;

import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.application.MobileLocalNews;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void launcherLoadsTheAppAndOpensTheHomeScreen() throws Exception {
        HomeScreenActivity home = launch(HomeScreenActivity.class);

        assertTrue(MobileLocalNews.isLoadingComplete());
        assertTrue(backend.calls.toString().contains("settingscdn.obdaro.com/1479/4000/android/settings.gz"));
        assertTrue(!home.isFinishing());
    }
}
