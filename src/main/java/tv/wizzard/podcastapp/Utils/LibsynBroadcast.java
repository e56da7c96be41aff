package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Sends the app's broadcasts (the app holds the permissions its receivers name). */
public class LibsynBroadcast {
    private final Context mContext;

    public LibsynBroadcast(Context context) {
        mContext = context;
    }

    public void sendBroadcast(String action) {
        // Sends the bare action.
        sendBroadcast(action, null);
    }

    public void sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        // Null extras send only the action. Given extras are copied into the intent.
        if (extras != null) intent.putExtras(extras);
        mContext.sendBroadcast(intent);
    }
}
