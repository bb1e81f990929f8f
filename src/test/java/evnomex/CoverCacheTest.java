/*
 * Checks CoverCache built on Robolectric's application. The first test stores covers under album
 * and artist, looks them up with and without an artist, then clears them. The second checks that
 * repeated lookups do not pile up open file descriptors.
 */
package evnomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Covers kept by album and artist in the SQLite cover cache. */
@RunWith(RobolectricTestRunner.class)
public class CoverCacheTest {

    @Test
    public void storesAndLooksUpByAlbumAndArtist() {
        CoverCache cache = new CoverCache(RuntimeEnvironment.getApplication());
        byte[] first = {1, 2, 3}, second = {4, 5}, other = {6};
        assertTrue(cache.storeCover(first, "Hits", "Ann"));
        assertTrue(cache.storeCover(second, "Hits", "Bob"));
        // storeCover reports true even when that album and artist are already kept.
        assertTrue(cache.storeCover(other, "Hits", "Ann"));
        assertTrue(cache.storeCover(other, "Solo", null));

        // An album already kept for an artist keeps its first cover.
        assertArrayEquals(first, cache.loadCover("Hits", "Ann"));
        assertArrayEquals(second, cache.loadCover("Hits", "Bob"));
        assertNull(cache.loadCover("Hits", "Cid"));
        // Without an artist the album name alone finds a cover, also one kept without an artist.
        assertArrayEquals(other, cache.loadCover("Solo", null));
        // An empty artist still finds a cover for the album; which of the Hits covers comes back
        // is not fixed here.
        assertTrue(cache.loadCover("Hits", "").length > 0);
        assertNull(cache.loadCover("Gone", null));
        // A null album finds nothing even though the artist has a cover.
        assertNull(cache.loadCover(null, "Ann"));

        cache.clearAll();
        assertNull(cache.loadCover("Hits", "Ann"));
    }

    @Test
    public void lookupsLeaveNoFileOpen() {
        CoverCache cache = new CoverCache(RuntimeEnvironment.getApplication());
        cache.storeCover(new byte[]{1, 2, 3}, "Hits", "Ann");
        // Counting the entries of /proc/self/fd gives the number of descriptors the process holds;
        // this works only on Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 200; i++)
            cache.loadCover("Hits", "Ann");
        // If each lookup left one descriptor open, the 200 lookups would add 200. The margin of
        // 100 leaves room for unrelated ones.
        assertTrue(new File("/proc/self/fd").list().length < open + 100);
    }
}
