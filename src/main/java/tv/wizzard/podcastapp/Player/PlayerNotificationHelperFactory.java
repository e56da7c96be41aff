package tv.wizzard.podcastapp.Player;

/** Picks the notification helper for the device; API 21 is the minimum, so always the 21 helper. */
public class PlayerNotificationHelperFactory {
    public static PlayerNotificationHelper getNotificationHelper(MediaPlayerService service, PlayerNotificationHelper.PlayerNotificationCallbacks callbacks) {
        // A new helper is made on every call; nothing is cached.
        return new PlayerNotification21Helper(service, callbacks);
    }
}
