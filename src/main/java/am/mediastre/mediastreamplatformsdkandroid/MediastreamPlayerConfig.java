package am.mediastre.mediastreamplatformsdkandroid;

/** What the player plays and how its playback is tracked. */
public class MediastreamPlayerConfig {
    public enum Environment { PRODUCTION, QA }

    public enum PlayerType { VOD, LIVE }

    public Environment environment = Environment.PRODUCTION;
    public PlayerType type = PlayerType.VOD;
    public boolean autoPlay;
    public String id;
    public String accountID;
    public String customerID;
    public String analyticsCustom;
    public String src;
}
