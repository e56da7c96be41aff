/*
 * Runs a subclass's query on a background thread and manages the cursor through the loader's
 * states. It keeps the last delivered cursor, delivers it again on restart, and reloads when the
 * content changed or nothing is cached. Each cursor that is replaced, cancelled or reset gets
 * closed.
 */
package tv.wizzard.podcastapp.Loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/** Loads a cursor off the main thread; keeps the last one and closes it once replaced. */
public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor mCursor;

    public SQLiteCursorLoader(Context context) {
        super(context);
    }

    protected abstract Cursor loadCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = loadCursor();
        // Fills the cursor window here rather than on the main thread.
        cursor.getCount();
        return cursor;
    }

    @Override
    public void deliverResult(Cursor data) {
        // A result that arrives after reset has no receiver, so it is closed at once.
        if (isReset()) {
            close(data);
            return;
        }
        Cursor old = mCursor;
        mCursor = data;
        // While stopped, the result is only cached. onStartLoading delivers it later.
        if (isStarted()) super.deliverResult(data);
        // The old cursor is closed only after the new one is delivered, and never when
        // onStartLoading redelivers the same cursor.
        if (old != data) close(old);
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) deliverResult(mCursor);
        if (takeContentChanged() || mCursor == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        // A cancelled load's cursor is never delivered, so it is closed here.
        close(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        close(mCursor);
        mCursor = null;
    }

    private static void close(Cursor c) {
        if (c != null && !c.isClosed()) c.close();
    }
}
