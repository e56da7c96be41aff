/*
 * Holds permission name constants; PRIVATE guards the show-updated broadcast receiver in
 * CatalogMainActivity.
 */
package tv.wizzard.podcastapp;

public final class Manifest
{
    public static final class permission
    {
        public static final String PRIVATE = "com.examplecast.android.app.PRIVATE";
        public static final String C2D_MESSAGE = "com.examplecast.android.app.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.examplecast.android.app.permission.RECEIVE_ADM_MESSAGE";
    }
}
