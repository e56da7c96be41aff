package tv.wizzard.podcastapp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void launcherOpensWithActionBarAndNowPlayingPanel() {
        CatalogMainActivity activity = Robolectric.buildActivity(CatalogMainActivity.class).setup().get();
        Host.step();

        assertNotNull(activity.findViewById(R.id.leftContainer));
        assertNotNull(activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.nowPlayingContainerMain)
                instanceof NowPlayingFragment);
    }
}
