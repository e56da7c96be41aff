package tv.wizzard.podcastapp.MainViews;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import tv.wizzard.podcastapp.Player.MediaPlayerService;

/**
 * Fragment bound to the player service while started. On each (re)connection it calls
 * onMediaPlayerConnected, which sets mMediaPlayerService, and then serviceBound. The reference is
 * kept after onStop, so a screen being left can still pause what it plays (AudioBonusFragment).
 */
public abstract class LibsynMediaFragment extends LibsynFragment {
    protected MediaPlayerService mMediaPlayerService;
    private boolean mBound;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Subclasses overriding onMediaPlayerConnected must call super, or mMediaPlayerService
            // is still unset when serviceBound runs.
            onMediaPlayerConnected(((MediaPlayerService.MediaBinder) service).getService());
            serviceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMediaPlayerService = null;
        }
    };

    protected abstract int getLayoutResId();

    public void onMediaPlayerConnected(MediaPlayerService mediaPlayerService) {
        mMediaPlayerService = mediaPlayerService;
    }

    protected void serviceBound() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fragment has no bindService of its own, so the activity binds. onStop unbinds through
        // the same activity.
        mBound = getActivity().bindService(new Intent(getActivity(), MediaPlayerService.class),
                mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBound) {
            // mMediaPlayerService is deliberately kept (see the class comment).
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }
}
