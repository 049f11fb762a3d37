/*
 * Sends playback-analytics beacons for a player by building GET URLs from the player's current
 * state and the config, then requesting them off the calling thread. A Timer fires every 30
 * seconds, either from notifyPlayerIsDone when autoPlay is on or from startTrackPing, and each
 * tick calls track. On the first tick, firstStart makes track send a regular ping and then a start
 * beacon, after which only regular pings follow. The tick then resets the player's waiting count,
 * and stopTrackPing ends the cycle.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediastreamPlayerTracker {
    /**
     * Base URL picked from the config's environment in the constructor, then replaced by the
     * "mediastream.trackHost" system property when that property is set.
     */
    private String TRACK_HOST = "";
    private static String TRACK_HOST_PROD = "https://track.analytics.example/";
    
    private static String TRACK_HOST_QA = "https://qa.track.analytics.example/";
    
    private MediastreamPlayer player;
    private MediastreamPlayerConfig config;
    
    private static Integer PING_INTERVAL_SECONDS = 30;
    /**
     * Stays true until the first start beacon is built; it adds the "s/" path segment and the Du
     * parameter.
     */
    private boolean firstStart;
    private Timer pingTimer;
    private Date canPlayDate;
    private String uniqueID;
    /**
     * Set by the autoPlay timer so startTrackPing does not schedule a second timer; stopTrackPing
     * clears it.
     */
    public boolean isTracking = false;
    /**
     * Only the autoPlay timer task checks this flag; PingTask ignores it.
     */
    public boolean shouldTrack = true;
    
    public MediastreamPlayerTracker(MediastreamPlayer player, MediastreamPlayerConfig config) {
        this.player = player;
        this.config = config;
        this.firstStart = true;

        if (config.environment == MediastreamPlayerConfig.Environment.QA) {
            this.TRACK_HOST = this.TRACK_HOST_QA;
        } else {
            this.TRACK_HOST = this.TRACK_HOST_PROD;
        }
        this.TRACK_HOST = System.getProperty("mediastream.trackHost", this.TRACK_HOST);
        this.uniqueID = player.getUniqueID();
    }

    public void notifyPlayerIsDone() {
        if (this.config.autoPlay) {
            this.isTracking = true;

            pingTimer = new Timer();
            // Fixed-rate scheduling with zero delay, so the first tick runs at once and later ones
            // every 30 × 1000 = 30000 ms.
            pingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (shouldTrack) {
                        track(false);
                        // After track(true) clears firstStart, later ticks send only the regular
                        // ping.
                        if (firstStart) {
                            track(true);
                        }
                        // Resetting after each tick makes the next ping's Vv value count only
                        // waits since this tick.
                        player.clearWaitingCount();
                    }
                }
            }, 0, PING_INTERVAL_SECONDS * 1000);
        }
    }

    public void setCanPlayDate(Date canPlayDate) {
        this.canPlayDate = canPlayDate;
    }

    public void startTrackPing() {
        if (this.isTracking) {
            return;
        }

        pingTimer = new Timer();
        // Fixed-delay scheduling, unlike the fixed-rate timer in notifyPlayerIsDone; the period is
        // the same.
        pingTimer.schedule(new PingTask(), 0, PING_INTERVAL_SECONDS * 1000);
    }

    public void stopTrackPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            // purge drops the cancelled tasks; nulling the timer and clearing isTracking let
            // startTrackPing schedule a new one.
            pingTimer.purge();
            pingTimer = null;
            isTracking = false;
        }
    }

    private final void track(boolean firstStart) {
        // The query string is built before firstStart is cleared, so both beacons on the first
        // tick carry Du.
        String querystring = this.getUrlQueryString();

        Logger.getLogger("global").info("hola voy a trackear");

        String type = "media";
        if (config.type == MediastreamPlayerConfig.PlayerType.LIVE) {
            type = "live";
        }

        String trackUrl = this.TRACK_HOST;
        // Example: a LIVE config with firstStart gives host + "s/track/" + sessionID + "/live/" +
        // id + query.
        if (firstStart) {
            trackUrl += "s/";
        }
        trackUrl += "track/" + this.player.getSessionID() + "/" + type + "/" + this.config.id + querystring;

        if (firstStart) {
            this.firstStart = false;
        }

        // The request runs in an AsyncTask, so the timer thread never waits on the network.
        new SendTrackDataTask().execute(trackUrl);
    }

    private String getUrlQueryString()
    {
        String querystring = "?LE=" + this.config.accountID;
        if (this.config.customerID != null) {
            querystring += "&YB=" + Uri.encode(this.config.customerID);
        }
        if (this.config.analyticsCustom != null) {
            querystring += "&CU=" + Uri.encode(this.config.analyticsCustom);
        }
        querystring += "&Wo=" + this.player.getSessionID();
        querystring += "&iG=" + this.uniqueID;
        querystring += "&jE=" + this.PING_INTERVAL_SECONDS;
        querystring += "&Vv=" + this.player.getWaitingCount();

        // Height, bitrate, bandwidth, duration and position are appended only when above zero, so
        // a value of 0 leaves its parameter out.
        Integer height = this.player.getHeight();
        Integer bitrate = this.player.getBitrate();
        Long bandwidth = this.player.getBandwidth();
        Integer duration = this.player.getDuration();
        long currentTime = this.player.getCurrentPosition();
        String hostname = this.player.getHostname();

        if (height > 0) {
            querystring += "&VH=" + height;
        }
        if (bitrate > 0) {
            querystring += "&cP=" + bitrate;
        }
        if (bandwidth > 0) {
            querystring += "&bw=" + bandwidth;
        }
        if (duration > 0) {
            querystring += "&md=" + duration;
        }
        if (currentTime > 0) {
            querystring += "&CT=" + currentTime;
        }

        if (this.player != null) {
            querystring += "&pt=" + this.player;
        }
        if (hostname != null) {
            querystring += "&es=" + hostname;
        }

        if (this.firstStart && this.canPlayDate != null) {
            // Milliseconds since canPlayDate; a date set 1200 ms earlier yields &Du=1200.
            querystring += "&Du=" + (new Date().getTime() - this.canPlayDate.getTime());
        }

        // The current timestamp makes each beacon URL distinct.
        querystring += "&_=" + new Date().getTime();

        Logger.getLogger("global").log(Level.SEVERE, "holis, {0}", new Object[]{querystring});

        return querystring;
    }

    private class PingTask extends TimerTask {
        @Override
        public void run() {
            track(false);
            if (firstStart) {
                track(true);
                Logger.getLogger("global").log(Level.SEVERE, "PingTask");
            }
            player.clearWaitingCount();
        }
    }

    /**
     * A single GET per URL; the response body is never read.
     */
    private class SendTrackDataTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String trackUrl = params[0];

            Logger.getLogger("global").log(Level.SEVERE, "SendTrackDataTask, {0}", new Object[]{trackUrl});

            System.out.println("SendTrackDataTask TO " + trackUrl);

            HttpURLConnection urlConnection = null;
            InputStream inStream = null;

            try {
                URL url = new URL(trackUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // getInputStream sends the request and waits for the response status.
                inStream = urlConnection.getInputStream();

            } catch(Exception e) {
                // Any failure drops the beacon without a retry.
                return null;
            } finally {
              // clean up
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }
    }

}
