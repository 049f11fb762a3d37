package am.mediastre.mediastreamplatformsdkandroid;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays one stream and prints the requests the stand-in tracking server received. */
@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerExample {
    static final String SRC = "https://media.example/movie.mp4";

    /** Starts the stand-in tracking server and registers a 60 s, 720p, 2.5 Mbps stream at SRC. */
    static TrackServerStub serve() throws Exception {
        TrackServerStub server = new TrackServerStub();
        System.setProperty("mediastream.trackHost", server.getUrl());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SRC), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaMetadataRetriever.addMetadata(SRC, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(SRC, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2500000");
        return server;
    }

    /** Waits up to ten seconds for count requests at the server, and gives all of them, a line each. */
    static String sent(TrackServerStub server, int count) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10000; server.getRequests().size() < count && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
        }
        return String.join("\n", server.getRequests());
    }

    @Test
    public void run() throws Exception {
        TrackServerStub server = serve();
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.accountID = "account";
        config.id = "movie";
        config.src = SRC;
        MediastreamPlayer player = new MediastreamPlayer(config);
        ShadowLooper.idleMainLooper();
        player.play();
        String requests = sent(server, 2);
        player.pause();
        System.out.println(requests);
        server.stop();
    }
}
