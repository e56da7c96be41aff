/*
 * Base activity that binds to MediaPlayerService between onStart and onStop and exposes it through
 * mMediaPlayerService. Between onResume and onPause it listens for SYSTEM_MESSAGE broadcasts and
 * shows each one's title and message extras in an OK dialog. Binding is asynchronous, so the field
 * is null until onServiceConnected runs, and again after onStop.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;

import tv.wizzard.podcastapp.Player.MediaPlayerService;

/**
 * Base activity: bound to the player service while started, and shows each SYSTEM_MESSAGE
 * broadcast in a dialog while resumed.
 */
public class LibsynActionBarActivity extends ActionBarActivity implements ServiceConnection {
    protected MediaPlayerService mMediaPlayerService;
    /**
     * Records whether bindService succeeded, so onStop unbinds only a binding that was made.
     */
    private boolean mBound;

    /**
     * Builds the dialog on this activity. It is registered only while resumed, so no dialog opens
     * on a paused screen.
     */
    private BroadcastReceiver mOnSystemMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(LibsynActionBarActivity.this)
                    .setTitle(intent.getStringExtra("title"))
                    .setMessage(intent.getStringExtra("message"))
                    .setPositiveButton("OK", null)
                    .show();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // mMediaPlayerService stays null until the connection callback arrives.
        mBound = bindService(new Intent(this, MediaPlayerService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            unbindService(this);
            mBound = false;
        }
        // Cleared here because an explicit unbind does not call onServiceDisconnected.
        mMediaPlayerService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mOnSystemMessage, new IntentFilter("tv.wizzard.podcastapp.SYSTEM_MESSAGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay in matching callbacks.
        unregisterReceiver(mOnSystemMessage);
    }

    /** Called on every (re)bind; the field is set before subclasses run. */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast expects the service's binder to be a MediaPlayerService.MediaBinder.
        mMediaPlayerService = ((MediaPlayerService.MediaBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mMediaPlayerService = null;
    }
}
