package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.Arrays;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {
    private TrackServerStub stub;

    @Before
    public void setUp() throws Exception {
        this.stub = MediastreamPlayerExample.serve();
    }

    @After
    public void tearDown() {
        this.stub.stop();
    }

    private MediastreamPlayerConfig config(boolean autoPlay) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.accountID = "acc";
        config.id = "vid";
        config.src = MediastreamPlayerExample.SRC;
        config.autoPlay = autoPlay;
        return config;
    }

    private String sent(int count) throws InterruptedException {
        return MediastreamPlayerExample.sent(this.stub, count);
    }

    @Test
    public void playSendsRegularAndStartRequestsThenOnlyRegularOnesWithTheWaits() throws Exception {
        MediastreamPlayer player = new MediastreamPlayer(config(false));
        ShadowLooper.idleMainLooper();
        player.play();
        // The \1 back-reference ties Wo to the session id captured below; VH, cP and md come from
        // the 720, 2500000 and 60000 that serve registers, es from the source host.
        String query = "/media/vid\\?LE=acc&Wo=\\1&iG=" + player.getUniqueID() + "&jE=30&Vv=0&VH=720&cP=2500000&md=60000&pt=.+&es=media.example&Du=\\d+&_=\\d+";
        // The first play must give a /track/ request and then a /s/track/ one with the same query.
        assertTrue(sent(2).matches("/track/(" + player.getSessionID() + ")" + query + "\n/s/track/\\1" + query));
        shadowOf(player.mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        shadowOf(player.mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // A 703 report of 1500 kbps becomes a bandwidth of 1500 × 1000 = 1500000.
        shadowOf(player.mediaPlayer).invokeInfoListener(703, 1500);
        player.pause();
        player.play();
        // Waiting for the third request before pausing keeps the later requests in a known order.
        sent(3);
        player.pause();
        player.play();
        // The third request must carry the two waits and bw=1500000, the fourth Vv=0 again.
        assertTrue(sent(4).matches(".+\n.+\n/track/.+&Vv=2&VH=720&cP=2500000&bw=1500000&.+\n/track/.+&Vv=0&.+"));
    }

    @Test
    public void autoPlayTracksOnPrepareOnceUnlessShouldTrackIsOff() throws Exception {
        MediastreamPlayer manual = new MediastreamPlayer(config(false));
        MediastreamPlayer silent = new MediastreamPlayer(config(true));
        // With shouldTrack off, the expected list below holds no request with this player's
        // session.
        silent.tracker.shouldTrack = false;
        MediastreamPlayerConfig config = config(true);
        config.customerID = "cus";
        config.analyticsCustom = "cu";
        MediastreamPlayer auto = new MediastreamPlayer(config);
        ShadowLooper.idleMainLooper();
        sent(2);
        assertTrue(auto.mediaPlayer.isPlaying() && !manual.mediaPlayer.isPlaying());
        auto.play();
        manual.play();
        String a = auto.getSessionID();
        String m = manual.getSessionID();
        sent(4);
        auto.pause();
        auto.play();
        // Auto's prepare pair carries YB and CU from customerID and analyticsCustom; manual's pair
        // follows its play, then one /track/ for auto after pause and play.
        assertTrue(sent(5).matches("/track/" + a + ".+\\?LE=acc&YB=cus&CU=cu&.+\n/s/track/" + a + ".+\n/track/" + m + ".+\n/s/track/" + m + ".+\n/track/" + a + ".+"));
    }

    @Test
    public void qaEnvironmentAndLiveTypeShapeTheUrl() throws Exception {
        // With the property cleared, requests do not reach the stub, so the URL is read from the
        // global Logger's record parameters.
        System.clearProperty("mediastream.trackHost");
        StringBuffer log = new StringBuffer();
        Logger.getLogger("global").setFilter(record -> {
            log.append(Arrays.toString(record.getParameters()));
            return true;
        });
        MediastreamPlayerConfig config = config(true);
        config.environment = MediastreamPlayerConfig.Environment.QA;
        config.type = MediastreamPlayerConfig.PlayerType.LIVE;
        MediastreamPlayer player = new MediastreamPlayer(config);
        ShadowLooper.idleMainLooper();
        String url = "https://qa.track.analytics.example/track/" + player.getSessionID() + "/live/vid?";
        for (long deadline = System.currentTimeMillis() + 10000; log.indexOf(url) < 0 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
        }
        // The filter is removed so later code does not keep appending to log.
        Logger.getLogger("global").setFilter(null);
        assertTrue(log.indexOf(url) >= 0);
    }
}
