package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The stand-in server's library, read from the data file described at the top of
 * stubs/library.txt: albums with generated covers, tracks, the folder tree built from the track
 * paths, saved playlists and their folders, equalizer presets and playback order names.
 */
final class Library {
    static final int COVER_SIZE = 96;

    static final class Album {
        int id, year, rgb;
        String title, artist;
        byte[] cover, coverHash;
    }

    static final class Track {
        int id, number, disc, seconds, kbps, rating, plays, folderId, fileId;
        String title, artist, genre, composer, path, fileName, lyrics;
        Album album;
    }

    /** A node of the folder tree; its files are the tracks whose path ends in it. */
    static final class Folder {
        int id;
        String name;
        Folder parent;
        final List<Folder> folders = new ArrayList<>();
        final List<Track> files = new ArrayList<>();
    }

    /** A saved playlist, or (group) a folder of saved playlists. */
    static final class Playlist {
        int id, parent;
        String name;
        boolean group;
        final List<Integer> tracks = new ArrayList<>();
    }

    static final class Preset {
        String name;
        int preamp;
        int[] bands;
    }

    long caps = 0x6FFFFF;
    final Map<Integer, Album> albums = new LinkedHashMap<>();
    final Map<Integer, Track> tracks = new LinkedHashMap<>();
    final Map<Integer, Playlist> playlists = new LinkedHashMap<>();
    final List<Integer> current = new ArrayList<>();
    final List<Preset> presets = new ArrayList<>();
    final List<String> orders = new ArrayList<>();
    int[] bands = {60, 170, 310, 600, 1000, 3000, 6000, 12000, 14000, 16000};
    final Folder root = new Folder();
    private int nextFolderId = 1;

    static Library load(File file) throws IOException {
        Library lib = new Library();
        lib.root.name = "";
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++)
                f[i] = f[i].replace("\\n", "\n");
            try {
                lib.parse(f);
            } catch (RuntimeException ex) {
                throw new IOException(file + ":" + lineNo + ": " + ex, ex);
            }
        }
        for (Album a : lib.albums.values()) {
            a.cover = png(COVER_SIZE, COVER_SIZE, a.rgb);
            a.coverHash = md5(a.cover);
        }
        return lib;
    }

    private void parse(String[] f) {
        switch (f[0]) {
            case "caps":
                caps = num(f[1]);
                break;
            case "album": {
                Album a = new Album();
                a.id = (int) num(f[1]);
                a.title = f[2];
                a.artist = f[3];
                a.year = (int) num(f[4]);
                a.rgb = Integer.parseInt(f[5], 16);
                albums.put(a.id, a);
                break;
            }
            case "track": {
                Track t = new Track();
                t.id = (int) num(f[1]);
                t.album = albums.get((int) num(f[2]));
                if (t.album == null)
                    throw new IllegalArgumentException("unknown album " + f[2]);
                t.number = (int) num(f[3]);
                t.disc = (int) num(f[4]);
                t.title = f[5];
                t.artist = f[6].isEmpty() ? t.album.artist : f[6];
                t.genre = f[7];
                t.composer = f[8];
                t.seconds = (int) num(f[9]);
                t.kbps = (int) num(f[10]);
                t.rating = (int) num(f[11]);
                t.plays = (int) num(f[12]);
                t.path = f[13];
                t.lyrics = f.length > 14 ? f[14] : "";
                // File ids are not taken from any file system: each is made up as 100000 plus the
                // track id, and folder listings and filesAt match entries against that number.
                t.fileId = 100000 + t.id;
                addToFolders(t);
                tracks.put(t.id, t);
                break;
            }
            case "group":
            case "playlist": {
                Playlist p = new Playlist();
                p.id = (int) num(f[1]);
                p.parent = (int) num(f[2]);
                p.name = f[3];
                p.group = f[0].equals("group");
                if (!p.group)
                    p.tracks.addAll(ids(f[4]));
                playlists.put(p.id, p);
                break;
            }
            case "current":
                current.addAll(ids(f[1]));
                break;
            case "bands": {
                List<Integer> b = ids(f[1]);
                bands = new int[b.size()];
                for (int i = 0; i < bands.length; i++)
                    bands[i] = b.get(i);
                break;
            }
            case "preset": {
                Preset p = new Preset();
                p.name = f[1];
                p.preamp = (int) num(f[2]);
                List<Integer> v = ids(f[3]);
                p.bands = new int[v.size()];
                for (int i = 0; i < p.bands.length; i++)
                    p.bands[i] = v.get(i);
                presets.add(p);
                break;
            }
            case "orders":
                for (String s : f[1].split(","))
                    orders.add(s.trim());
                break;
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private void addToFolders(Track t) {
        // The folder tree exists only as the track paths split on "/": a folder id is handed out
        // the first time a name appears under its parent, so ids depend on the order of the track
        // lines.
        String[] parts = t.path.split("/");
        Folder dir = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Folder next = null;
            for (Folder c : dir.folders)
                if (c.name.equals(parts[i]))
                    next = c;
            if (next == null) {
                next = new Folder();
                next.id = nextFolderId++;
                next.name = parts[i];
                next.parent = dir;
                dir.folders.add(next);
            }
            dir = next;
        }
        t.fileName = parts[parts.length - 1];
        t.folderId = dir.id;
        dir.files.add(t);
    }

    private static long num(String s) {
        s = s.trim();
        return s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
    }

    private static List<Integer> ids(String s) {
        List<Integer> out = new ArrayList<>();
        for (String p : s.split(","))
            if (!p.trim().isEmpty())
                out.add((int) num(p));
        return out;
    }

    // ---- queries ----------------------------------------------------------------------------

    /** Tracks in library order (album, disc, number) that match every non-null filter. */
    List<Track> tracks(String genre, String artist, String album, String composer) {
        List<Track> out = new ArrayList<>();
        for (Track t : tracks.values())
            if ((genre == null || genre.equals(t.genre))
                    && (artist == null || artist.equals(t.artist) || artist.equals(t.album.artist))
                    && (album == null || album.equals(t.album.title))
                    && (composer == null || composer.equals(t.composer)))
                out.add(t);
        out.sort(Comparator.<Track>comparingInt(t -> t.album.id).thenComparingInt(t -> t.disc)
                .thenComparingInt(t -> t.number));
        return out;
    }

    /** Sorted distinct values of one field (0 artist, 2 genre, 4 composer) over the tracks. */
    List<String> names(int kind, List<Track> from) {
        TreeSet<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Track t : from)
            set.add(kind == 0 ? t.album.artist : kind == 2 ? t.genre : t.composer);
        return new ArrayList<>(set);
    }

    /** Albums that hold at least one of the given tracks, in album order. */
    List<Album> albumsOf(List<Track> from) {
        List<Album> out = new ArrayList<>();
        for (Album a : albums.values())
            for (Track t : from)
                if (t.album == a) {
                    out.add(a);
                    break;
                }
        return out;
    }

    int trackCount(Album a) {
        int n = 0;
        for (Track t : tracks.values())
            if (t.album == a)
                n++;
        return n;
    }

    /** Tracks whose title, artist, album, genre or composer contains the text, ignoring case. */
    List<Track> search(String text) {
        String q = text.toLowerCase();
        List<Track> out = new ArrayList<>();
        for (Track t : tracks(null, null, null, null))
            if ((t.title + "\n" + t.artist + "\n" + t.album.title + "\n" + t.genre + "\n" + t.composer)
                    .toLowerCase().contains(q))
                out.add(t);
        return out;
    }

    /** The folder reached by following entry ids from the root, or null. */
    Folder folder(List<Integer> path) {
        Folder dir = root;
        for (int id : path) {
            Folder next = null;
            for (Folder c : dir.folders)
                if (c.id == id)
                    next = c;
            if (next == null)
                return null;
            dir = next;
        }
        return dir;
    }

    /**
     * The tracks an entry path names: every file below a folder, or one file when the last id is a
     * file of the folder before it.
     */
    List<Track> filesAt(List<Integer> path) {
        List<Track> out = new ArrayList<>();
        Folder dir = folder(path);
        if (dir != null) {
            collect(dir, out);
        } else if (!path.isEmpty()) {
            Folder parent = folder(path.subList(0, path.size() - 1));
            if (parent != null)
                for (Track t : parent.files)
                    if (t.fileId == path.get(path.size() - 1))
                        out.add(t);
        }
        return out;
    }

    private static void collect(Folder dir, List<Track> out) {
        for (Folder f : dir.folders)
            collect(f, out);
        out.addAll(dir.files);
    }

    static int countFiles(Folder dir) {
        List<Track> all = new ArrayList<>();
        collect(dir, all);
        return all.size();
    }

    Album albumByName(String title, String artist) {
        for (Album a : albums.values())
            if (a.title.equalsIgnoreCase(title) && (artist == null || artist.isEmpty() || a.artist.equalsIgnoreCase(artist)))
                return a;
        for (Album a : albums.values())
            if (a.title.equalsIgnoreCase(title))
                return a;
        return null;
    }

    // ---- covers -------------------------------------------------------------------------------

    /** A PNG of one solid colour: RGB, 8 bits per channel, no filtering, one zlib stream. */
    static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + 3 * width)];
        for (int y = 0, p = 0; y < height; y++) {
            raw[p++] = 0; // filter type None
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished())
            z.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putBE(ihdr, 0, width);
        putBE(ihdr, 4, height);
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putBE(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putBE(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    private static void putBE(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
