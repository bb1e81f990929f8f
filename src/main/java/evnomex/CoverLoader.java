package evnomex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Looks up covers in CoverCache on background tasks. On a cache miss it asks the player through
 * RemoteController; covers that arrive are cached and passed to listeners.
 */
public class CoverLoader implements RemoteController.AlbumCoverListener {

    interface CoverListener {
        void onCoverLoaded(Bitmap bmp, String album, String artist, int albumId, int artistId, byte source);
    }

    /**
     * LoadCoverTask iterates this list on a worker thread while listeners come and go on the UI
     * thread, so it is copied on write. Listeners may be called off the UI thread.
     */
    private final CopyOnWriteArrayList<CoverListener> listeners = new CopyOnWriteArrayList<>();
    private final CoverCache coverCache;
    private final LinkedList<PendingRequest> pendingRequests = new LinkedList<>();
    /**
     * Counts tasks started by fetchCover that have not finished. fetchCover uses it to cap
     * low-priority requests at 10.
     */
    private final AtomicInteger activeTaskCount = new AtomicInteger(0);

    class PendingRequest {
        private final int albumId;
        private int trackNumber;
        private final byte sourceType;

        PendingRequest(int albumId, int trackNumber, byte source) {
            this.albumId = albumId;
            this.trackNumber = trackNumber;
            this.sourceType = source;
        }
    }

    public CoverLoader(Context context) {
        // The loader registers with the RemoteController singleton here, and nothing in this class
        // unregisters it.
        coverCache = new CoverCache(context);
        RemoteController.getInstance().addAlbumCoverListener(this);
    }

    void clearCache() {
        coverCache.clearAll();
        clearPending();
    }

    /**
     * Adds a listener unless it is already registered.
     *
     * @param listener A listener interface object.
     */
    void addListener(CoverListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener Listener to be removed.
     */
    void removeListener(CoverListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onAlbumCover(String album, String artist, byte[] coverData, int albumId, int artistId, byte sourceType) {
        // Empty cover data is dropped without notifying listeners.
        if (null == coverData || coverData.length == 0)
            return;

        // Create a new Bitmap for the given cover data
        Bitmap bmp = BitmapFactory.decodeByteArray(coverData, 0, coverData.length);
        // Data that does not decode to a bitmap is neither cached nor broadcast.
        if (null == bmp) {
            return;
        }

        // Only cache covers that came with valid IDs
        if (albumId != -1 && artistId != -1) {
            coverCache.storeCover(coverData, album, artist);
        }

        // Notify listeners of the loaded cover
        for (CoverListener listener : listeners) {
            // Listeners run on whatever thread RemoteController delivers this callback on.
            listener.onCoverLoaded(bmp, album, artist, albumId, artistId, sourceType);
        }
    }

    void clearPending() {
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
    }

    private void queueCoverRequest(String album, String artist, short trackNumber, int albumId, int artistId, byte sourceType) {
        boolean add = true;
        synchronized (pendingRequests) {
            // First look if we've already added this request to the queue.
            // If yes, don't add it again.
            for (PendingRequest req : pendingRequests) {
                if (req.sourceType == sourceType) {
                    if (req.trackNumber == artistId &&
                        req.albumId == albumId) {
                        add = false;
                        break;
                    }
                }
            }

            // Not queued yet: add the request, keeping at most 20 entries
            if (add) {
                pendingRequests.add(new PendingRequest(albumId, artistId, sourceType));
                // Evicting the oldest entry means a later matching request for it is sent to the
                // player again.
                if (pendingRequests.size() > 20) {
                    pendingRequests.removeFirst();
                }
            }
        }

        // If not already in our requests list, send a request to the player for the cover image
        if (add) {
            // The request is sent outside the lock so the player call does not block other users
            // of the queue.
            RemoteController.getInstance().requestAlbumCover(album, artist, trackNumber, albumId, artistId, sourceType);
        }
    }

    class LoadCoverTask extends AsyncTask<Void, Void, Void> {

        private final String album, artist;
        private final short trackNumber;
        private final int albumId, artistId;
        private final byte sourceType;
        private final boolean cancelled = false;

        LoadCoverTask(String album, String artist, short trackNumber, int albumId, int artistId, byte sourceType) {
            this.album = album;
            this.artist = artist;
            this.trackNumber = trackNumber;
            this.albumId = albumId;
            this.artistId = artistId;
            this.sourceType = sourceType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            byte[] coverData;

            coverData = coverCache.loadCover(this.album, this.artist);

            if (null != coverData && coverData.length != 0) {
                Bitmap bmp = BitmapFactory.decodeByteArray(coverData, 0, coverData.length);
                if (null != bmp) {
                    for (CoverListener listener : listeners) {
                        listener.onCoverLoaded(bmp, album, artist, albumId, artistId, sourceType);
                    }
                }
            } else {
                // couldn't find it in the cache,
                queueCoverRequest(album, artist, trackNumber, albumId, artistId, sourceType);
            }
            // The count drops only after the cache lookup and listener dispatch finish, so it
            // covers the whole task.
            activeTaskCount.decrementAndGet();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Returns false only when a low-priority request is dropped because 10 tasks are active.
     * High-priority requests always start a task.
     */
    boolean fetchCover(String album, String artist, short trackNumber, int albumId, int artistId, byte sourceType, boolean highPriority) {
        if (!highPriority) {
            int numTasks = activeTaskCount.get();
            if (numTasks >= 10) {
                return false;
            }
        }

        activeTaskCount.incrementAndGet();
        // AsyncTask.execute runs tasks one at a time on a serial executor, so the count includes
        // tasks still waiting to run.
        new LoadCoverTask(album, artist, trackNumber, albumId, artistId, sourceType).execute();
        return true;
    }

    /**
     * Reads the cache synchronously on the calling thread. Returns null when there is no cover or
     * it does not decode.
     */
    Bitmap getCoverBitmap(String album, String artist) {
        byte[] coverData = coverCache.loadCover(album, artist);

        if (coverData == null || coverData.length == 0)
            return null;

        return BitmapFactory.decodeByteArray(coverData, 0, coverData.length);
    }
}
