/*
 * Plays config.src with an Android MediaPlayer and feeds what it learns to a
 * MediastreamPlayerTracker, which is built with this instance. The constructor wires two listeners
 * and calls prepareAsync, so the media work happens later, in callbacks. The prepared callback
 * reads the video height and bitrate, stamps the can-play date, starts playback when autoPlay is
 * set and then calls notifyPlayerIsDone. The info callback counts buffering starts and stores
 * bandwidth. play and pause drive the MediaPlayer and the tracker's ping together, and the getters
 * hand session ids, counts and media figures to whoever holds the player.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/** Plays config.src with a MediaPlayer and has a MediastreamPlayerTracker report that playback. */
public class MediastreamPlayer {
    private MediastreamPlayerConfig config;
    MediastreamPlayerTracker tracker;
    MediaPlayer mediaPlayer;
    private String uniqueID;
    private String sessionID;
    /**
     * Number of MEDIA_INFO_BUFFERING_START events seen; only clearWaitingCount sets it back to
     * zero.
     */
    private int waitingCount;
    /**
     * height, bitrate and bandwidth stay 0 when the metadata key is missing or no 703 report
     * arrives.
     */
    private Integer height = 0;
    private Integer bitrate = 0;
    private Long bandwidth = 0L;

    public MediastreamPlayer(MediastreamPlayerConfig config) throws IOException {
        this.config = config;
        this.uniqueID = UUID.randomUUID().toString();
        this.sessionID = UUID.randomUUID().toString();
        // The tracker is created before the MediaPlayer, so mediaPlayer is still null while the
        // tracker constructor runs.
        this.tracker = new MediastreamPlayerTracker(this, config);

        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // A separate retriever opens the same source; Integer.valueOf below throws
                // NumberFormatException if a value is not numeric.
                retriever.setDataSource(config.src, new HashMap<String, String>());
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (height != null) {
                    MediastreamPlayer.this.height = Integer.valueOf(height);
                }
                if (bitrate != null) {
                    MediastreamPlayer.this.bitrate = Integer.valueOf(bitrate);
                }

                // The can-play date is set before any autoPlay start and before
                // notifyPlayerIsDone.
                tracker.setCanPlayDate(new Date());
                if (config.autoPlay) {
                    mp.start();
                }
                tracker.notifyPlayerIsDone();
            }
        });
        this.mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    waitingCount++;
                } else if (what == 703) {
                    // Android's network bandwidth report, in kbps.
                    bandwidth = extra * 1000L;
                }
                // Returning false leaves the info event marked as not handled.
                return false;
            }
        });
        this.mediaPlayer.setDataSource(config.src);
        // prepareAsync returns at once; height, bitrate and the autoPlay start wait until
        // onPrepared is dispatched on the looper.
        this.mediaPlayer.prepareAsync();
    }

    public void play() {
        this.mediaPlayer.start();
        this.tracker.startTrackPing();
    }

    /**
     * The ping is stopped after the MediaPlayer is paused.
     */
    public void pause() {
        this.mediaPlayer.pause();
        this.tracker.stopTrackPing();
    }

    public String getUniqueID() {
        return this.uniqueID;
    }

    public String getSessionID() {
        return this.sessionID;
    }

    public int getWaitingCount() {
        return this.waitingCount;
    }

    public void clearWaitingCount() {
        this.waitingCount = 0;
    }

    public Integer getHeight() {
        return this.height;
    }

    public Integer getBitrate() {
        return this.bitrate;
    }

    public Long getBandwidth() {
        return this.bandwidth;
    }

    public Integer getDuration() {
        return this.mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return this.mediaPlayer.getCurrentPosition();
    }

    public String getHostname() {
        return Uri.parse(this.config.src).getHost();
    }
}
