/*
 * Caches album cover images in an SQLite database in the app's cache directory, keyed by album and
 * artist. Image bytes go in coverdata under a generated id, and albums maps each (album, artist)
 * pair to that id. The constructor opens the database and compiles four statements once.
 * storeCover and loadCover reuse those statements, and each use is synchronized on the statement
 * because its bindings are shared state. clearAll empties both tables.
 */
package evnomex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CoverCache {

    /**
     * Puts the database file in the app cache directory, at schema version 1.
     */
    class CoverDbHelper extends SQLiteOpenHelper {
        CoverDbHelper(Context ctx, String dbFileName) {
            super(ctx, new File(ctx.getCacheDir(), dbFileName).getAbsolutePath(), null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // albums has no uniqueness constraint, so only the lookup in storeCover keeps an
            // (album, artist) pair from being added twice; its id points at coverdata.id.
            db.execSQL("CREATE TABLE albums (album TEXT, artist TEXT, id INTEGER)");
            // INTEGER PRIMARY KEY aliases the rowid, so executeInsert returns the new id and the
            // code never supplies one itself.
            db.execSQL("CREATE TABLE coverdata (id INTEGER PRIMARY KEY, cover BLOB NOT NULL)");
            // Serves the album+artist lookups; the album-only fallback in loadCover can use the
            // leading album column.
            db.execSQL("CREATE INDEX 'idx_albumartist' ON 'albums' ('album', 'artist')");
        }

        /**
         * The version passed to the helper is fixed at 1, so there is never an upgrade to handle.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final SQLiteOpenHelper dbHelper;

    /**
     * Compiled once and reused; bind, execute and clearBindings must run as one synchronized block
     * per statement.
     */
    private final SQLiteStatement insertCoverStmt, insertAlbumStmt;
    private final SQLiteStatement findAlbumStmt, findCoverStmt;

    CoverCache(Context context) {
        dbHelper = new CoverDbHelper(context, "covers.sqlite");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Allows reads to proceed while a write is in progress
            dbHelper.setWriteAheadLoggingEnabled(true);
        }

        // Opening the writable database creates the tables via onCreate on first use, so they
        // exist before the statements below are compiled against them.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        insertCoverStmt = db.compileStatement(
            "INSERT INTO coverdata (cover) VALUES (?1)");
        insertAlbumStmt = db.compileStatement(
            "INSERT INTO albums (album, artist, id) VALUES (?1, ?2, ?3)");

        findAlbumStmt = db.compileStatement(
            "SELECT id FROM albums WHERE album = ?1 AND artist = ?2 LIMIT 1");

        findCoverStmt = db.compileStatement(
            "SELECT cover FROM coverdata WHERE id = " +
                "(SELECT id FROM albums WHERE album = ?1 AND artist = ?2) " +
                "LIMIT 1"
        );
    }

    /**
     * Deletes every row, then runs VACUUM so the freed space is given back to the file system.
     */
    public void clearAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM albums");
        db.execSQL("DELETE FROM coverdata");
        db.execSQL("VACUUM");
    }

    // Stores the album cover and returns a boolean indicating whether or
    // not we successfully cached the artwork.
    boolean storeCover(byte[] cover, String album, String artist) {
        // Stays true when the pair is already cached, so true means "cover is available", not "was
        // written now".
        boolean success = true;

        // Check if we've already cached this particular album.
        // SQLiteStatement#simpleQueryForLong() throws if no matching row
        // is found, so a failed query counts as not cached.
        boolean exists;
        synchronized (findAlbumStmt) {
            findAlbumStmt.bindString(1, album);
            // A null artist is bound as "", so null and empty artist share one key.
            if (artist != null)
                findAlbumStmt.bindString(2, artist);
            else
                findAlbumStmt.bindString(2, ""); // cannot bind null values
            try {
                // No matching row makes simpleQueryForLong throw SQLiteDoneException, a subclass
                // of SQLiteException, which the catch treats as a miss.
                exists = (findAlbumStmt.simpleQueryForLong() != 0);
            } catch (SQLiteException ignored) {
                exists = false;
            }
            findAlbumStmt.clearBindings();
        }

        if (!exists) {
            long id;
            synchronized (insertCoverStmt) {
                insertCoverStmt.bindBlob(1, cover);
                id = insertCoverStmt.executeInsert();
                // Clearing the bindings drops the statement's reference to the cover bytes.
                insertCoverStmt.clearBindings();
            }
            // executeInsert returns -1 on failure; only a real id is linked to an album row.
            if (id >= 0) {
                synchronized (insertAlbumStmt) {
                    insertAlbumStmt.bindString(1, album);
                    if (artist == null)
                        insertAlbumStmt.bindString(2, "");
                    else
                        insertAlbumStmt.bindString(2, artist);
                    insertAlbumStmt.bindLong(3, id);

                    id = insertAlbumStmt.executeInsert();
                    insertAlbumStmt.clearBindings();
                    if (id < 0)
                        success = false;
                }
            } else {
                success = false;
            }
        }

        return success;
    }

    /**
     * Returns null for a null or empty album, a miss, a read error or a zero-length blob.
     */
    byte[] loadCover(String album, String artist) {
        byte[] cover = null;

        if (album == null || album.isEmpty())
            return cover;

        // An exact album+artist match is only tried when the artist is non-empty. Otherwise the
        // first cover under that album is returned, whichever artist it was stored with.
        if (artist != null && !artist.isEmpty()) {
            ParcelFileDescriptor pfd;

            synchronized (findCoverStmt) {
                findCoverStmt.bindString(1, album);
                findCoverStmt.bindString(2, artist);
                try {
                    // The blob comes back as a file descriptor rather than a byte array, and has
                    // to be read through a stream.
                    pfd = findCoverStmt.simpleQueryForBlobFileDescriptor();
                } catch (SQLiteException ignored) {
                    pfd = null;
                }
                findCoverStmt.clearBindings();
            }

            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                FileInputStream stream = new FileInputStream(fd);

                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // An empty read leaves cover null, so an empty blob looks like a miss.
                    if (copyStream(stream, out) > 0)
                        cover = out.toByteArray();
                } catch (IOException ignored) {
                } finally {
                    // The stream does not own the descriptor everywhere, so both are closed.
                    try {
                        stream.close();
                        pfd.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            // Fall-back to searching by album name only...
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = db.rawQuery("SELECT coverdata.cover, albums.artist "
                                          + "FROM coverdata, albums "
                                          + "WHERE coverdata.id = albums.id "
                                          + "AND albums.album = ?1 "
                                          + "LIMIT 1", new String[]{album});
            // A fresh cursor sits before the first row, so moveToNext reads row one or returns
            // false when there is none.
            if (c.moveToNext())
                cover = c.getBlob(0);
            c.close();
        }

        return cover;
    }

    /**
     * Copies until read returns -1 and returns the byte count. For example, 20000 bytes arrive as
     * 8192 + 8192 + 3616. Neither stream is closed here.
     */
    private static long copyStream(InputStream in, OutputStream out)
        throws IOException {
        // We'll use a 8K buffer for copying the stream data
        byte[] buf = new byte[8192];
        long totalBytes = 0, n;

        for (; ; ) {
            if ((n = in.read(buf)) == -1)
                break;
            // n is at most the buffer length, so the int cast keeps its value.
            out.write(buf, 0, (int)n);
            totalBytes += n;
        }

        return totalBytes;
    }
}
