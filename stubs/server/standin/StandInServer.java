/*
 * Stand-in for the PC media player's remote-control server plug-in, for running and testing the
 * app. It speaks the two server kinds the app tells apart by the magic of the first frame header
 * (WINAMP and FOOBAR): it parses exactly the frames the app's writers send (WinampWriter,
 * FoobarWriter) and sends exactly the frames the app's decoders read (WinampDecoder,
 * FoobarDecoder). It is a plain stand-in, not a player: state and answers are computed from the
 * small library in stubs/library.txt and from the commands received.
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jpountz.lz4.LZ4Factory;

import standin.Library.Album;
import standin.Library.Folder;
import standin.Library.Playlist;
import standin.Library.Track;
import standin.Wire.Out;

/**
 * One client at a time on 127.0.0.1. Every command received is printed as one "cmd ..." line and
 * kept for {@link #commands()}; answers and pushes follow from the player state below.
 *
 * <p>Frames: a 12-byte little-endian header (magic, type, payload length), then the payload.
 * WINAMP magic 0x71d9873b, FOOBAR magic 1932704603. Payloads over {@value #COMPRESS_OVER} bytes go
 * out as type 45 (WINAMP) or 61 (FOOBAR): original length, inner type, 2 zero bytes, LZ4 block.
 *
 * <p>Received, WINAMP / FOOBAR: login 2/2, signature hash 22/27, keep-alive answer 23/28, rate
 * the current track 10/10. Type 7 (a command byte and an int): WINAMP 1 play, 2 pause or resume,
 * 3 stop, 8 next, 9 previous, 14 random, 4 shuffle, 5 repeat, 6 volume, 7 play index, 10 equalizer
 * preset, 12 seek (ms), 15 stop and clear, 16 saved playlists of a folder, 17 albums, 18
 * equalizer on/off; FOOBAR 1 play, 2 pause or resume, 3 stop, 6 next, 7 previous, 13 random,
 * 4 volume, 5 saved playlists, 8 play index, 10 albums, 12 seek (ms), 15 stop after current.
 * Type 4 (a request byte and one or two ints): WINAMP 1 playlist, 2 status, 3 cover, 5 playing
 * index, 7 clear playlist, 9 select playlist, 10 delete track, 11 lyrics, 12 delete playlist,
 * 13 artists, 14 power, 16 genres, 17 equalizer, 18 presets, 19 sleep timer; FOOBAR 2 status,
 * 4 playback order, 5 playing index, 6 lyrics, 7 clear the current playlist, 9 artists,
 * 11 composers, 13 sleep timer, 14 delete playlist, 18 power, 20 genres, 21 delete track,
 * 22 playback orders and state. Other WINAMP types: 20 composers, 24 search, 27 dynamic playlist,
 * 32 track, 37 album cover, 39 browse, 40 enqueue, 42 create playlist, 44 enqueue search results,
 * 48 equalizer bands, 51 set sleep timer. Other FOOBAR types: 23 create playlist, 24 playlist,
 * 25 select playlist, 29 search, 32 stop and clear, 33 dynamic playlist, 46 album cover,
 * 48 browse, 49 enqueue, 51 folder, 53 enqueue folder, 56 track, 57 enqueue search results,
 * 63 rename playlist, 64 cover, 66 set sleep timer.
 *
 * <p>Sent, WINAMP / FOOBAR: login request 1/1, login result 3/3, current track 51/5, playing state
 * 6/6, playing index 11/11, cover 8/8, lyrics 36/43, sleep timer 5/66, playlist 31 and 50/50,
 * saved playlists 41/14, library lists 19 and 25/22, folder -/52, album cover 38/47, capability
 * bits 28/-, playback orders -/16, equalizer 48/-, presets 49/-, current playlist changed 35/17,
 * saved playlists changed 12/12, text 47/65, keep-alive 23/28, kick or exit 43/58.
 */
public final class StandInServer {
    static final int WINAMP_MAGIC = 0x71d9873b;
    static final int FOOBAR_MAGIC = 1932704603;
    static final int COMPRESS_OVER = 4096;
    static final int PLAYING = 1, PAUSED = 2, STOPPED = 3;

    private final boolean winamp;
    private final int requestedPort;
    private final String password;
    private final File dataFile;
    private final List<String> log = new ArrayList<>();
    private final Object lock = new Object();
    private final Object writeLock = new Object();
    private final Random random = new Random();
    private Library lib;
    private ServerSocket server;
    private ScheduledExecutorService scheduler;
    private volatile boolean running;
    private volatile Socket client;
    private volatile OutputStream out;
    private volatile boolean loggedIn;
    private byte[] salt;

    // Player state, guarded by lock.
    private final List<Integer> current = new ArrayList<>();
    private int index = -1, state = STOPPED, volume = 45000, repeat, order;
    private long posMs, posStamp;
    private boolean shuffle, stopAfterCurrent, eqOn = true;
    private int preamp = 50;
    private int[] eq;
    private boolean timerOn;
    private int timerMode = 1, timerAction = 1, timerMinutes = 30;
    private long timerSetAt;
    private final Map<Integer, List<Track>> results = new HashMap<>();

    public StandInServer(String mode, int port, String password, File dataFile) {
        if (!"winamp".equalsIgnoreCase(mode) && !"foobar".equalsIgnoreCase(mode))
            throw new IllegalArgumentException("mode must be winamp or foobar: " + mode);
        this.winamp = "winamp".equalsIgnoreCase(mode);
        this.requestedPort = port;
        this.password = password == null ? "" : password;
        this.dataFile = dataFile;
    }

    /** Loads the library, binds 127.0.0.1 and serves on a daemon thread; returns when listening. */
    public void start() throws IOException {
        lib = Library.load(dataFile);
        current.addAll(lib.current);
        index = current.isEmpty() ? -1 : 0;
        eq = lib.presets.isEmpty() ? new int[lib.bands.length] : lib.presets.get(0).bands.clone();
        if (lib.presets.isEmpty())
            Arrays.fill(eq, 50);
        server = new ServerSocket(requestedPort, 4, InetAddress.getLoopbackAddress());
        running = true;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-timer"));
        scheduler.scheduleAtFixedRate(this::keepAlive, 3, 3, TimeUnit.SECONDS);
        scheduler.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        daemon(this::serve, "standin-server").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Tells a connected app that the server exits, then closes everything. */
    public void stop() {
        running = false;
        if (scheduler != null)
            scheduler.shutdownNow();
        if (client != null)
            send(winamp ? 43 : 58, new Out().u8(3).bytes());
        closeClient();
        try {
            if (server != null)
                server.close();
        } catch (IOException ignored) {
        }
    }

    /** A copy of the command lines logged so far. */
    public List<String> commands() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Whether an app is connected. */
    public boolean connected() {
        return client != null;
    }

    /** Sends the kick result code the app's decoder reads, then closes the connection. */
    public void kick() {
        if (client == null)
            return;
        send(winamp ? 43 : 58, new Out().u8(winamp ? 0x08 : 5).bytes());
        closeClient();
    }

    public static void main(String[] args) throws IOException {
        String mode = "winamp", pw = "", data = "stubs/library.txt";
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--mode": mode = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--password": pw = args[i + 1]; break;
                case "--data": data = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer s = new StandInServer(mode, port, pw, new File(data));
        s.start();
        System.out.println("listening 127.0.0.1:" + s.getPort() + " mode=" + mode.toLowerCase()
                + (pw.isEmpty() ? "" : " password=yes"));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }

    // ---- connection ---------------------------------------------------------------------------

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void serve() {
        while (running) {
            try (Socket s = server.accept()) {
                session(s);
            } catch (IOException ex) {
                if (running && !(ex instanceof SocketException || ex instanceof EOFException))
                    System.err.println("standin: " + ex);
            } finally {
                closeClient();
            }
        }
    }

    private void session(Socket s) throws IOException {
        s.setTcpNoDelay(true);
        client = s;
        out = s.getOutputStream();
        loggedIn = false;
        salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        System.err.println("standin: client " + s.getRemoteSocketAddress());
        // Login request: major and minor version, password flag, 8-byte salt.
        send(1, new Out().u8(1).u8(5).u8(password.isEmpty() ? 0 : 1).raw(salt).bytes());
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] head = new byte[12];
        while (running && client == s) {
            in.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            int magic = h.getInt(), type = h.getInt(), len = h.getInt();
            if (magic != (winamp ? WINAMP_MAGIC : FOOBAR_MAGIC) || len < 0 || len > (1 << 24)) {
                cmd("BAD_HEADER magic=0x" + Integer.toHexString(magic) + " type=" + type + " length=" + len);
                return;
            }
            byte[] payload = new byte[len];
            in.readFully(payload);
            ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            try {
                if (type == 2)
                    login(b);
                else if (!loggedIn)
                    cmd("BEFORE_LOGIN type=" + type);
                else
                    synchronized (lock) {
                        if (winamp)
                            winamp(type, b);
                        else
                            foobar(type, b);
                    }
            } catch (BufferUnderflowException ex) {
                cmd("MALFORMED type=" + type + " length=" + len);
            }
        }
    }

    private void closeClient() {
        Socket s = client;
        client = null;
        out = null;
        loggedIn = false;
        if (s != null)
            try {
                s.close();
            } catch (IOException ignored) {
            }
    }

    /** Sends one frame; a big payload is wrapped LZ4-compressed in type 45 or 61. */
    private void send(int type, byte[] payload) {
        OutputStream o = out;
        if (o == null)
            return;
        if (payload.length > COMPRESS_OVER) {
            byte[] block = LZ4Factory.fastestInstance().fastCompressor().compress(payload);
            payload = new Out().i32(payload.length).i32(type).i16(0).raw(block).bytes();
            type = winamp ? 45 : 61;
        }
        byte[] head = new Out().i32(winamp ? WINAMP_MAGIC : FOOBAR_MAGIC).i32(type).i32(payload.length).bytes();
        synchronized (writeLock) {
            try {
                o.write(head);
                o.write(payload);
                o.flush();
            } catch (IOException ex) {
                closeClient();
            }
        }
    }

    private void cmd(String line) {
        synchronized (log) {
            log.add(line);
        }
        System.out.println("cmd " + line);
    }

    private void login(ByteBuffer b) {
        byte[] hash = new byte[16];
        b.get(hash);
        int flags = b.get() & 0xFF, version = b.get() & 0xFF;
        boolean ok = password.isEmpty() || Arrays.equals(hash, Library.md5(concat(Wire.utf8(password), salt)));
        cmd("LOGIN ok=" + ok + " flags=0x" + Integer.toHexString(flags) + " version=" + version);
        send(3, new Out().u8(ok ? 1 : 0).bytes());
        if (!ok) {
            closeClient();
            return;
        }
        loggedIn = true;
        synchronized (lock) {
            if (winamp)
                send(28, new Out().i64(lib.caps).bytes());
            send(winamp ? 47 : 65, new Out().i32(0).i16(0).str0("Stand-in player").bytes());
            if (!winamp)
                sendOrders();
            sendNowPlaying();
            sendTimer();
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private void keepAlive() {
        if (client != null && loggedIn)
            send(winamp ? 23 : 28, new byte[0]);
    }

    // ---- WINAMP frames (WinampWriter) ----------------------------------------------------------

    private void winamp(int type, ByteBuffer b) {
        switch (type) {
            case 23: // keep-alive answer
                return;
            case 22:
                signature(b);
                return;
            case 10:
                rate(b.get());
                return;
            case 7:
                winampCommand(b.get(), b);
                return;
            case 4:
                winampRequest(b.get(), b);
                return;
            case 20:
                libraryList(b.getInt(), 4);
                return;
            case 24: {
                int id = b.getInt();
                search(id, Wire.str0(b));
                return;
            }
            case 42: {
                int parent = b.getInt();
                b.getShort();
                int len = b.getInt();
                createPlaylist(Wire.str(b, len), parent);
                return;
            }
            case 27:
                dynamic(b.get(), b.get(), b.get() != 0);
                return;
            case 32: {
                int playlist = b.getInt(), position = b.getInt();
                trackInfo(position, playlist);
                return;
            }
            case 37:
                albumCover(b);
                return;
            case 39:
                browse(b);
                return;
            case 40:
                enqueueBrowse(b);
                return;
            case 44: {
                int search = b.getInt(), playlist = b.getInt(), track = b.getInt(), where = b.getInt();
                enqueueSearch(search, playlist, track, where);
                return;
            }
            case 48:
                equalizerBands(b);
                return;
            case 51:
                setTimer(b);
                return;
            default:
                cmd("UNKNOWN type=" + type + " length=" + b.remaining());
        }
    }

    private void winampCommand(int sub, ByteBuffer b) {
        switch (sub) {
            case 1: play(); break;
            case 2: pause(); break;
            case 3: stopPlayback(); break;
            case 8: next(); break;
            case 9: previous(); break;
            case 14: randomTrack(); break;
            case 4:
                shuffle = b.getInt() != 0;
                cmd("SHUFFLE on=" + shuffle);
                sendState();
                break;
            case 5:
                repeat = b.getInt();
                cmd("REPEAT mode=" + (repeat == 1 ? "TRACK" : repeat == 2 ? "ALL" : "OFF"));
                sendState();
                break;
            case 6:
                b.getShort(); // the value / 256
                setVolume(b.getShort() & 0xFFFF);
                break;
            case 7: playTrack(b.getInt()); break;
            case 10: equalizerPreset(b.getInt()); break;
            case 12: seek(b.getInt()); break;
            case 15: stopAndClear(); break;
            case 16: playlists(b.getInt()); break;
            case 17: libraryList(b.getInt(), 6); break;
            case 18:
                eqOn = b.getInt() != 0;
                cmd("EQ_ENABLE on=" + eqOn);
                sendEqualizer();
                break;
            default:
                cmd("UNKNOWN type=7 sub=" + sub);
        }
    }

    private void winampRequest(int sub, ByteBuffer b) {
        switch (sub) {
            case 1: playlist(b.getInt()); break;
            case 2: status(); break;
            case 3: {
                int position = b.getInt(), size = b.getInt();
                cover(position, -1, size);
                break;
            }
            case 5: indexRequest(); break;
            case 7: clearPlaylist(-1); break;
            case 9: selectPlaylist(b.getInt()); break;
            case 10: deleteTrack(b.getInt(), -1); break;
            case 11: lyricsRequest(); break;
            case 12: deletePlaylist(b.getInt()); break;
            case 13: libraryList(b.getInt(), 0); break;
            case 14: power(b.getInt()); break;
            case 16: libraryList(b.getInt(), 2); break;
            case 17:
                cmd("EQUALIZER");
                sendEqualizer();
                break;
            case 18: {
                cmd("EQ_PRESETS");
                Out o = new Out().i16(lib.presets.size()).i16(0);
                for (Library.Preset p : lib.presets)
                    o.str0(p.name);
                send(49, o.bytes());
                break;
            }
            case 19:
                cmd("TIMER");
                sendTimer();
                break;
            default:
                cmd("UNKNOWN type=4 sub=" + sub);
        }
    }

    // ---- FOOBAR frames (FoobarWriter) ---------------------------------------------------------

    private void foobar(int type, ByteBuffer b) {
        switch (type) {
            case 28: // keep-alive answer
                return;
            case 27:
                signature(b);
                return;
            case 10:
                rate(b.get());
                return;
            case 7:
                foobarCommand(b.get(), b);
                return;
            case 4:
                foobarRequest(b.get(), b);
                return;
            case 23:
                createPlaylist(Wire.str0(b), -1);
                return;
            case 24:
                playlist(b.getInt());
                return;
            case 25:
                selectPlaylist(b.getInt());
                return;
            case 29: {
                int id = b.getInt();
                search(id, Wire.str0(b));
                return;
            }
            case 32:
                stopAndClear();
                return;
            case 33:
                dynamic(b.get(), b.get(), b.get() != 0);
                return;
            case 46:
                albumCover(b);
                return;
            case 48:
                browse(b);
                return;
            case 49:
                enqueueBrowse(b);
                return;
            case 51: {
                int n = b.getInt();
                b.getShort();
                List<Integer> path = new ArrayList<>();
                for (int i = 0; i < n; i++)
                    path.add(b.getInt());
                folderListing(path);
                return;
            }
            case 53: {
                int playlist = b.getInt(), n = b.getInt();
                b.getShort();
                List<Integer> path = new ArrayList<>();
                for (int i = 0; i < n; i++)
                    path.add(b.getInt());
                int where = b.getInt();
                cmd("ENQUEUE_FOLDER path=" + path + " playlist=" + playlist + " where=" + where(where));
                enqueue(lib.filesAt(path), playlist, where);
                return;
            }
            case 56: {
                int position = b.getInt(), playlist = b.getInt();
                trackInfo(position, playlist);
                return;
            }
            case 57: {
                // FoobarWriter writes its 2nd and 3rd arguments swapped.
                int search = b.getInt(), track = b.getInt(), playlist = b.getInt(), where = b.getInt();
                enqueueSearch(search, playlist, track, where);
                return;
            }
            case 63: {
                int id = b.getInt();
                renamePlaylist(id, Wire.str0(b));
                return;
            }
            case 64: {
                int position = b.getInt(), playlist = b.getInt(), size = b.getShort();
                cover(position, playlist, size);
                return;
            }
            case 66:
                setTimer(b);
                return;
            default:
                cmd("UNKNOWN type=" + type + " length=" + b.remaining());
        }
    }

    private void foobarCommand(int sub, ByteBuffer b) {
        switch (sub) {
            case 1: play(); break;
            case 2: pause(); break;
            case 3: stopPlayback(); break;
            case 6: next(); break;
            case 7: previous(); break;
            case 13: randomTrack(); break;
            case 4: setVolume(b.getInt() & 0xFFFF); break;
            case 5:
                b.getInt(); // saved playlists are flat here
                playlists(-1);
                break;
            case 8: playTrack(b.getInt()); break;
            case 10: libraryList(b.getInt(), 6); break;
            case 12: seek(b.getInt()); break;
            case 15:
                stopAfterCurrent = b.getInt() != 0;
                cmd("STOP_AFTER_CURRENT on=" + stopAfterCurrent);
                sendState();
                break;
            default:
                cmd("UNKNOWN type=7 sub=" + sub);
        }
    }

    private void foobarRequest(int sub, ByteBuffer b) {
        switch (sub) {
            case 2: status(); break;
            case 4: {
                b.getInt(); // always 3
                order = Math.max(0, Math.min(b.getInt(), lib.orders.size() - 1));
                cmd("PLAYBACK_ORDER index=" + order + " name=" + (lib.orders.isEmpty() ? "" : lib.orders.get(order)));
                sendState();
                break;
            }
            case 5: indexRequest(); break;
            case 6: lyricsRequest(); break;
            case 7: clearPlaylist(-1); break;
            case 9: libraryList(b.getInt(), 0); break;
            case 11: libraryList(b.getInt(), 4); break;
            case 13:
                cmd("TIMER");
                sendTimer();
                break;
            case 14: deletePlaylist(b.getInt()); break;
            case 18: power(b.getInt()); break;
            case 20: libraryList(b.getInt(), 2); break;
            case 21: {
                int position = b.getInt(), playlist = b.getInt();
                deleteTrack(position, playlist);
                break;
            }
            case 22:
                cmd("STATE");
                sendOrders();
                sendNowPlaying();
                break;
            default:
                cmd("UNKNOWN type=4 sub=" + sub);
        }
    }

    // ---- commands shared by both kinds ---------------------------------------------------------

    private void signature(ByteBuffer b) {
        byte[] hash = new byte[16];
        b.get(hash);
        cmd("SIGNATURE hash=" + Library.hex(hash));
    }

    private void status() {
        cmd("STATUS");
        sendNowPlaying();
    }

    private void lyricsRequest() {
        cmd("LYRICS");
        sendLyrics();
    }

    private void indexRequest() {
        cmd("PLAYLIST_INDEX");
        send(11, new Out().i32(index).bytes());
    }

    /**
     * The new rating is clamped to 0 to 5 and kept only in memory, since the data file is only
     * ever read, so it is gone when the server restarts.
     */
    private void rate(int rating) {
        Track t = currentTrack();
        cmd("RATE rating=" + rating + (t == null ? "" : " track=" + t.id));
        if (t != null) {
            t.rating = Math.max(0, Math.min(5, rating));
            sendTrack(t, index, true);
        }
    }

    /**
     * No audio is played here: play, pause, seek and the track-change methods only change state,
     * index and posMs. position() derives the playing time from the wall clock, and tick() ends a
     * track once its seconds have passed.
     */
    private void play() {
        cmd("PLAY");
        if (state == PAUSED) {
            resume();
        } else if (state == STOPPED) {
            if (index < 0 && !current.isEmpty())
                index = 0;
            if (index >= 0)
                start(index);
        }
        sendState();
    }

    private void pause() {
        cmd("PAUSE");
        if (state == PLAYING) {
            posMs = position();
            state = PAUSED;
        } else if (state == PAUSED) {
            resume();
        }
        sendState();
    }

    private void resume() {
        state = PLAYING;
        posStamp = System.currentTimeMillis();
    }

    private void stopPlayback() {
        cmd("STOP");
        halt();
        sendState();
    }

    private void halt() {
        state = STOPPED;
        posMs = 0;
    }

    /** Stops playback and empties the current playlist, ahead of a new one being built. */
    private void stopAndClear() {
        cmd("STOP_AND_CLEAR");
        halt();
        current.clear();
        index = -1;
        currentPlaylistChanged();
        sendNowPlaying();
    }

    private void next() {
        cmd("NEXT");
        if (!current.isEmpty()) {
            if (shuffle || order >= 3)
                start(random.nextInt(current.size()));
            else
                start((index + 1) % current.size());
        }
        sendNowPlaying();
    }

    private void previous() {
        cmd("PREV");
        if (!current.isEmpty())
            start(index <= 0 ? current.size() - 1 : index - 1);
        sendNowPlaying();
    }

    private void randomTrack() {
        cmd("RANDOM");
        if (!current.isEmpty())
            start(random.nextInt(current.size()));
        sendNowPlaying();
    }

    private void playTrack(int i) {
        cmd("PLAY_TRACK index=" + i);
        if (i >= 0 && i < current.size())
            start(i);
        sendNowPlaying();
    }

    /**
     * The play count goes up each time a track is started, in memory only; it is what the
     * "unplayed" dynamic playlist tests.
     */
    private void start(int i) {
        index = i;
        posMs = 0;
        state = PLAYING;
        posStamp = System.currentTimeMillis();
        Track t = currentTrack();
        if (t != null)
            t.plays++;
    }

    private void setVolume(int v) {
        volume = v;
        cmd("VOLUME value=" + v);
        sendState();
    }

    private void seek(int ms) {
        cmd("SEEK ms=" + ms);
        Track t = currentTrack();
        if (t != null) {
            posMs = Math.max(0, Math.min(ms, t.seconds * 1000));
            posStamp = System.currentTimeMillis();
        }
        sendState();
    }

    /**
     * The power request is only logged: nothing is put on standby, rebooted or shut down.
     */
    private void power(int action) {
        cmd("POWER action=" + (action == 0 ? "STANDBY" : action == 1 ? "REBOOT" : action == 2 ? "SHUTDOWN" : "" + action));
    }

    /**
     * The now-playing track for position -1, else the entry at that position of the saved playlist
     * named by the second value, or of the current playlist when it names none.
     */
    private void trackInfo(int position, int playlist) {
        cmd("TRACK_INFO position=" + position + " playlist=" + playlist);
        List<Integer> list = entries(playlist);
        Track t = currentTrack();
        if (position < 0) {
            if (t != null)
                sendTrack(t, index, true);
        } else if (position < list.size()) {
            sendTrack(lib.tracks.get(list.get(position)), position, false);
        }
    }

    /** The entries of a saved playlist, or the current playlist for -1 or an unknown id. */
    private List<Integer> entries(int playlist) {
        Playlist p = lib.playlists.get(playlist);
        return p == null || p.group ? current : p.tracks;
    }

    /** The cover of the current track (position -1) or of the track at a playlist position. */
    private void cover(int position, int playlist, int size) {
        cmd("COVER position=" + position + " playlist=" + playlist + " size=" + size);
        List<Integer> list = entries(playlist);
        Track t = position < 0 ? currentTrack() : position < list.size() ? lib.tracks.get(list.get(position)) : null;
        if (t != null)
            send(8, new Out().i32(t.album.cover.length).raw(t.album.coverHash).raw(t.album.cover).bytes());
    }

    /** An album cover for the library screens, asked for by album and artist name. */
    private void albumCover(ByteBuffer b) {
        int nameLen = b.getInt(), offset = b.getInt(), length = b.getInt();
        int part = b.getShort();
        byte flags = b.get();
        boolean hasPath = b.get() != 0;
        String name = Wire.str(b, nameLen);
        b.get();
        String path = "";
        if (hasPath) {
            int pathLen = b.getInt();
            path = Wire.str(b, pathLen);
        }
        cmd("ALBUM_COVER album=" + name + " artist=" + path + " size=" + part);
        Album a = lib.albumByName(name, path);
        byte[] data = a == null ? new byte[0] : a.cover;
        byte[] n = Wire.utf8(name), p = Wire.utf8(path);
        send(winamp ? 38 : 47, new Out().i32(n.length).i32(p.length).i32(data.length).i32(offset).i32(length)
                .u8(flags).u8(0).raw(n).u8(0).raw(p).u8(0).raw(data).bytes());
    }

    // ---- playlists -----------------------------------------------------------------------------

    private void playlist(int id) {
        cmd("PLAYLIST id=" + id);
        sendPlaylist(id);
    }

    private void playlists(int group) {
        cmd("PLAYLISTS group=" + group);
        sendPlaylists(group);
    }

    private void selectPlaylist(int id) {
        cmd("SELECT_PLAYLIST id=" + id);
        Playlist p = lib.playlists.get(id);
        if (p != null && !p.group) {
            current.clear();
            current.addAll(p.tracks);
            halt();
            index = current.isEmpty() ? -1 : 0;
            currentPlaylistChanged();
            sendNowPlaying();
        }
    }

    private void clearPlaylist(int id) {
        cmd("CLEAR_PLAYLIST id=" + id);
        if (id == -1) {
            current.clear();
            index = -1;
            halt();
            currentPlaylistChanged();
            sendNowPlaying();
        } else if (lib.playlists.containsKey(id)) {
            lib.playlists.get(id).tracks.clear();
            sendPlaylist(id);
            playlistsChanged();
        }
    }

    private void deleteTrack(int position, int playlist) {
        cmd("DELETE_TRACK position=" + position + " playlist=" + playlist);
        if (playlist == -1) {
            if (position < 0 || position >= current.size())
                return;
            current.remove(position);
            if (position < index) {
                index--;
            } else if (position == index) {
                halt();
                if (index >= current.size())
                    index = current.size() - 1;
            }
            currentPlaylistChanged();
            sendNowPlaying();
        } else if (lib.playlists.containsKey(playlist)) {
            List<Integer> l = lib.playlists.get(playlist).tracks;
            if (position >= 0 && position < l.size()) {
                l.remove(position);
                sendPlaylist(playlist);
                playlistsChanged();
            }
        }
    }

    private void createPlaylist(String name, int parent) {
        Playlist p = new Playlist();
        p.id = Collections.max(lib.playlists.keySet()) + 1;
        p.parent = parent;
        p.name = name;
        lib.playlists.put(p.id, p);
        cmd("CREATE_PLAYLIST name=" + name + " parent=" + parent + " id=" + p.id);
        playlistsChanged();
    }

    private void renamePlaylist(int id, String name) {
        cmd("RENAME_PLAYLIST id=" + id + " name=" + name);
        if (lib.playlists.containsKey(id)) {
            lib.playlists.get(id).name = name;
            playlistsChanged();
        }
    }

    private void deletePlaylist(int id) {
        cmd("DELETE_PLAYLIST id=" + id);
        if (lib.playlists.remove(id) != null) {
            lib.playlists.values().removeIf(p -> p.parent == id);
            playlistsChanged();
        }
    }

    /** Plays the tracks rated exactly (or at least) some stars, or (kind 1) the unplayed ones. */
    private void dynamic(int kind, int rating, boolean atLeast) {
        cmd(kind == 1 ? "DYNAMIC unplayed" : "DYNAMIC rating=" + rating + " atLeast=" + atLeast);
        List<Integer> list = new ArrayList<>();
        for (Track t : lib.tracks(null, null, null, null))
            if (kind == 1 ? t.plays == 0 : atLeast ? t.rating >= rating : t.rating == rating)
                list.add(t.id);
        current.clear();
        current.addAll(list);
        index = -1;
        halt();
        if (!current.isEmpty())
            start(0);
        currentPlaylistChanged();
        sendNowPlaying();
    }

    /** Adds tracks to the current (-1) or a saved playlist: at the start (0), after the current track (-1) or at the end. */
    private void enqueue(List<Track> tracks, int playlist, int where) {
        List<Integer> target = playlist == -1 ? current : lib.playlists.containsKey(playlist) ? lib.playlists.get(playlist).tracks : null;
        if (target == null || tracks.isEmpty())
            return;
        int at = where == 0 ? 0 : where == -1 && playlist == -1 && index >= 0 ? index + 1 : target.size();
        List<Integer> ids = new ArrayList<>();
        for (Track t : tracks)
            ids.add(t.id);
        target.addAll(at, ids);
        if (playlist == -1) {
            if (index >= at)
                index += ids.size();
            if (index < 0)
                index = 0;
            currentPlaylistChanged();
            sendNowPlaying();
        } else {
            sendPlaylist(playlist);
            playlistsChanged();
        }
    }

    private static String where(int where) {
        return where == 0 ? "START" : where == -1 ? "AFTER_CURRENT" : "END";
    }

    // ---- library -------------------------------------------------------------------------------

    /** Artists (0), genres (2), composers (4) or albums (6) of the whole library. */
    private void libraryList(int id, int kind) {
        cmd((kind == 0 ? "ARTISTS" : kind == 2 ? "GENRES" : kind == 4 ? "COMPOSERS" : "ALBUMS") + " id=" + id);
        sendList(id, kind, lib.tracks(null, null, null, null));
    }

    /** Drill-down: tracks of an album, albums of an artist or composer, artists of a genre. */
    private void browse(ByteBuffer b) {
        int id = b.getInt(), bits = b.getInt();
        String[] f = new String[4];
        for (int i = 0; i < 4; i++)
            if ((bits & (1 << i)) != 0)
                f[i] = Wire.str0(b);
        cmd("BROWSE id=" + id + " genre=" + f[0] + " artist=" + f[1] + " album=" + f[2] + " composer=" + f[3]);
        List<Track> tracks = lib.tracks(f[0], f[1], f[2], f[3]);
        int kind = f[2] != null ? 7 : f[1] != null || f[3] != null ? 6 : f[0] != null ? 0 : 6;
        sendList(id, kind, tracks);
    }

    private void enqueueBrowse(ByteBuffer b) {
        int playlist = b.getInt(), bits = b.getInt(), track = b.getInt();
        String[] f = new String[4];
        for (int i = 0; i < 4; i++)
            if ((bits & (1 << i)) != 0)
                f[i] = Wire.str0(b);
        int where = (bits & 0x10000000) != 0 ? b.getInt() : -2;
        cmd("ENQUEUE playlist=" + playlist + " track=" + track + " where=" + where(where) + " genre=" + f[0]
                + " artist=" + f[1] + " album=" + f[2] + " composer=" + f[3]);
        List<Track> tracks = lib.tracks(f[0], f[1], f[2], f[3]);
        if (track >= 0)
            tracks = track < tracks.size() ? tracks.subList(track, track + 1) : new ArrayList<>();
        enqueue(tracks, playlist, where);
    }

    private void search(int id, String text) {
        cmd("SEARCH id=" + id + " text=" + text);
        List<Track> found = lib.search(text);
        results.put(id, found);
        if (winamp) {
            Out o = new Out().i32(id).i32(found.size());
            for (Track t : found)
                winampItem(o, t);
            send(25, o.bytes());
        } else {
            sendList(id, 8, found);
        }
    }

    private void enqueueSearch(int search, int playlist, int track, int where) {
        cmd("ENQUEUE_SEARCH id=" + search + " playlist=" + playlist + " track=" + track + " where=" + where(where));
        List<Track> found = results.getOrDefault(search, new ArrayList<>());
        if (track >= 0)
            found = track < found.size() ? found.subList(track, track + 1) : new ArrayList<>();
        enqueue(found, playlist, where);
    }

    private void folderListing(List<Integer> path) {
        cmd("FOLDER path=" + path);
        Folder dir = lib.folder(path);
        // Folders, then files, each in name order, the order the app shows without sorting.
        List<Folder> folders = dir == null ? new ArrayList<>() : new ArrayList<>(dir.folders);
        List<Track> files = dir == null ? new ArrayList<>() : new ArrayList<>(dir.files);
        folders.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        files.sort((x, y) -> x.fileName.compareToIgnoreCase(y.fileName));
        Out o = new Out().i32(folders.size() + files.size()).i32(path.size()).i16(0);
        for (int id : path)
            o.i32(id);
        for (Folder f : folders) {
            byte[] name = Wire.utf8(f.name);
            o.i16(2).i16(0).i32(f.id).i32(0).i32(f.folders.size()).i32(Library.countFiles(f))
                    .i32(name.length).raw(name).u8(0).i32(date(f.files.isEmpty() ? null : f.files.get(0)));
        }
        for (Track t : files) {
            byte[][] s = {Wire.utf8(t.fileName), Wire.utf8(t.path), Wire.utf8(t.artist), Wire.utf8(t.album.title), Wire.utf8(t.title)};
            o.i16(3).i16(0).i32(t.fileId).i32(0).i32(t.seconds * 1000).i16(t.kbps).u8(t.rating).u8(t.rating)
                    .i16(44).i16(2).i16(16).i16(t.album.year);
            for (byte[] x : s)
                o.i16(x.length);
            for (byte[] x : s)
                o.raw(x).u8(0);
            o.i32(date(t));
        }
        send(52, o.bytes());
    }

    /** A stable "date added" for folder sorting: the album year, then the track id. */
    private static int date(Track t) {
        // The "date added" is computed from the album year and the track id, not read from any
        // file time.
        return t == null ? 0 : (t.album.year - 1970) * 31536000 + t.id * 86400;
    }

    // ---- equalizer and sleep timer (the equalizer is WINAMP only) ------------------------------

    private void equalizerPreset(int i) {
        cmd("EQ_PRESET index=" + i);
        if (i >= 0 && i < lib.presets.size()) {
            eq = lib.presets.get(i).bands.clone();
            preamp = lib.presets.get(i).preamp;
        }
        sendEqualizer();
    }

    /** Layout of the equalizer message; the pre-amp travels in the slot the decoder reads as such. */
    private void equalizerBands(ByteBuffer b) {
        int n = b.get() & 0xFF;
        b.get();
        b.get();
        b.get();
        b.getShort();
        int pre = b.getShort();
        b.getShort();
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            b.getShort();
            v[i] = b.getShort();
        }
        cmd("EQ_BANDS preamp=" + pre + " bands=" + Arrays.toString(v));
        preamp = pre;
        eq = Arrays.copyOf(v, lib.bands.length);
        sendEqualizer();
    }

    private void sendEqualizer() {
        Out o = new Out().u8(lib.bands.length).u8(eqOn ? 1 : 0).u8(12).u8(1).i16(100).i16(preamp).i16(0);
        for (int i = 0; i < lib.bands.length; i++)
            o.i16(lib.bands[i]).i16(eq[i]);
        send(48, o.bytes());
    }

    private void setTimer(ByteBuffer b) {
        timerOn = b.get() != 0;
        timerMode = b.get();
        timerAction = b.get();
        b.get();
        timerMinutes = b.getInt();
        timerSetAt = System.currentTimeMillis();
        cmd("SET_TIMER on=" + timerOn + " mode=" + (timerMode == 2 ? "PLAYBACK" : "TIME") + " action="
                + (timerAction == 2 ? "SHUTDOWN" : timerAction == 3 ? "STANDBY" : "STOP") + " minutes=" + timerMinutes);
        sendTimer();
    }

    /** Enabled, mode (1 after a time, 2 at the end of playback), action (1 stop, 2 shutdown, 3 standby), minutes left. */
    private void sendTimer() {
        int left = timerMinutes;
        if (timerOn && timerMode == 1)
            left = Math.max(0, timerMinutes - (int) ((System.currentTimeMillis() - timerSetAt) / 60000));
        int mode = timerMode == 2 ? 2 : 1, action = timerAction == 2 || timerAction == 3 ? timerAction : 1;
        send(winamp ? 5 : 66, new Out().u8(timerOn ? 1 : 0).u8(mode).u8(action).u8(0).i32(left).bytes());
    }

    /**
     * Whatever action the timer holds, firing only prints that action, stops playback and pushes
     * the new state and timer; the machine is not shut down or put on standby.
     */
    private void fireTimer() {
        System.err.println("standin: sleep timer fired, action " + (timerAction == 2 ? "shutdown" : timerAction == 3 ? "standby" : "stop"));
        timerOn = false;
        halt();
        sendState();
        sendTimer();
    }

    // ---- the clock ----------------------------------------------------------------------------

    /** Once a second: ends the track when its time is up, and fires the sleep timer. */
    private void tick() {
        synchronized (lock) {
            try {
                if (timerOn && timerMode == 1 && System.currentTimeMillis() - timerSetAt >= timerMinutes * 60000L)
                    fireTimer();
                Track t = currentTrack();
                if (state == PLAYING && t != null && position() >= t.seconds * 1000L)
                    trackEnded();
            } catch (RuntimeException ex) {
                System.err.println("standin: " + ex);
            }
        }
    }

    private void trackEnded() {
        if (stopAfterCurrent) {
            stopAfterCurrent = false;
            halt();
        } else if (repeat == 1 || order == 2) {
            start(index);
        } else if (shuffle || order >= 3) {
            start(random.nextInt(current.size()));
        } else if (index + 1 < current.size()) {
            start(index + 1);
        } else if (repeat == 2 || order == 1) {
            start(0);
        } else {
            halt();
            if (timerOn && timerMode == 2)
                fireTimer();
        }
        if (client != null && loggedIn)
            sendNowPlaying();
    }

    private int position() {
        return (int) (state == PLAYING ? posMs + System.currentTimeMillis() - posStamp : posMs);
    }

    private Track currentTrack() {
        return index >= 0 && index < current.size() ? lib.tracks.get(current.get(index)) : null;
    }

    // ---- pushes -------------------------------------------------------------------------------

    /** Current track, state, playlist index and lyrics. */
    private void sendNowPlaying() {
        Track t = currentTrack();
        if (t != null)
            sendTrack(t, index, true);
        sendState();
        send(11, new Out().i32(index).bytes());
        sendLyrics();
    }

    private void sendState() {
        Out o = new Out();
        if (winamp)
            o.i32(position()).u8(state).u8(shuffle ? 1 : 0).u8(repeat).u8(volume >> 8).i16(volume);
        else
            o.u8(0x1F).u8(state).i16(order).i16(volume).i32(position()).u8(stopAfterCurrent ? 1 : 0);
        send(6, o.bytes());
    }

    /**
     * One track, the one now playing (position = its playlist index) or a playlist
     * entry asked for by position. WINAMP (51): position, ms, year, track number and count, disc
     * number and count, kbps, kHz, channels, rating, cover hash, seven string lengths, then title,
     * artist, album, album artist, genre, composer and path, then flags (1: the track now
     * playing). FOOBAR (5): position, ms, track
     * number, kHz, rating, cover hash, index (-1 now playing, else the position), four 1-byte
     * string lengths, title, artist, album, genre, then composer length, year, kbps and flags
     * (1: the track now playing).
     */
    private void sendTrack(Track t, int position, boolean nowPlaying) {
        // The sample rate and channel count sent below are the fixed values 44 and 2 for every
        // track, not values read from the track.
        int discs = 0;
        for (Track x : lib.tracks.values())
            if (x.album == t.album)
                discs = Math.max(discs, x.disc);
        Out o = new Out().i32(position).i32(t.seconds * 1000);
        if (winamp) {
            byte[][] s = {Wire.utf8(t.title), Wire.utf8(t.artist), Wire.utf8(t.album.title), Wire.utf8(t.album.artist),
                    Wire.utf8(t.genre), Wire.utf8(t.composer), Wire.utf8(t.path)};
            o.i16(t.album.year).i16(t.number).i16(lib.trackCount(t.album)).i16(t.disc).i16(discs).i16(t.kbps).i16(44)
                    .u8(2).u8(t.rating).raw(t.album.coverHash);
            for (byte[] x : s)
                o.i16(x.length);
            for (byte[] x : s)
                o.raw(x).u8(0);
            send(51, o.u8(nowPlaying ? 1 : 0).bytes());
        } else {
            byte[][] s = {cut(t.title), cut(t.artist), cut(t.album.title), cut(t.genre)};
            o.i16(t.number).u8(44).u8(t.rating).raw(t.album.coverHash).i16(nowPlaying ? -1 : position);
            for (byte[] x : s)
                o.u8(x.length);
            for (byte[] x : s)
                o.raw(x).u8(0);
            o.i16(Wire.utf8(t.composer).length).i16(t.album.year).i16(t.kbps).u8(nowPlaying ? 1 : 0).u8(0);
            send(5, o.bytes());
        }
    }

    private static byte[] cut(String s) {
        byte[] b = Wire.utf8(s);
        return b.length > 255 ? Arrays.copyOf(b, 255) : b;
    }

    private void sendLyrics() {
        Track t = currentTrack();
        if (t == null)
            return;
        byte[] text = Wire.utf8(t.lyrics);
        send(winamp ? 36 : 43, new Out().i32(text.length).raw(t.album.coverHash).raw(text).bytes());
    }

    private void sendOrders() {
        Out o = new Out().i32(lib.orders.size());
        for (String n : lib.orders)
            o.str0(n);
        send(16, o.bytes());
    }

    /** The current playlist (-1) or a saved one, with per-track details. */
    private void sendPlaylist(int id) {
        Playlist saved = lib.playlists.get(id);
        if (id != -1 && (saved == null || saved.group))
            return;
        List<Integer> list = id == -1 ? current : saved.tracks;
        Out o = new Out().i32(list.size()).i32(id);
        if (winamp && id == -1) {
            for (int i = 0; i < list.size(); i++) {
                Track t = lib.tracks.get(list.get(i));
                o.i32(i).str0(t.artist + " - " + t.title);
            }
            send(31, o.bytes());
            return;
        }
        byte[] name = Wire.utf8(id == -1 ? "" : saved.name);
        if (winamp)
            o.i16(name.length).u8(0).raw(name).u8(0);
        else if (!list.isEmpty())
            o.u8(id == -1 ? 3 : 2).raw(name).u8(0);
        for (int i = 0; i < list.size(); i++) {
            Track t = lib.tracks.get(list.get(i));
            if (winamp) {
                byte[][] s = {Wire.utf8(t.artist), Wire.utf8(t.title), Wire.utf8(t.album.title), Wire.utf8(t.path)};
                o.i32(i).i32(t.seconds * 1000).i16(t.album.year).u8(2).u8(t.rating).i16(t.number).i16(t.disc)
                        .i16(t.kbps).i16(t.folderId).i16(t.plays).i16(0);
                for (byte[] x : s)
                    o.i16(x.length);
                for (byte[] x : s)
                    o.raw(x).u8(0);
            } else {
                byte[][] s = {Wire.utf8(t.title), Wire.utf8(t.artist), Wire.utf8(t.album.title), Wire.utf8(t.album.artist)};
                o.i32(i).i32(t.seconds * 1000).i16(t.number).u8(t.disc).u8(t.rating).i16(t.album.year).i16(t.kbps)
                        .i16(2).i16(16);
                for (byte[] x : s)
                    o.i16(x.length);
                for (byte[] x : s)
                    o.raw(x).u8(0);
            }
        }
        send(50, o.bytes());
    }

    /**
     * WINAMP: one level of the saved playlists tree (flags: 1 a folder, 2 protected). FOOBAR: all
     * saved playlists, flat.
     */
    private void sendPlaylists(int group) {
        List<Playlist> level = new ArrayList<>();
        for (Playlist p : lib.playlists.values())
            if (winamp ? p.parent == group : !p.group)
                level.add(p);
        Out o = new Out().i32(level.size());
        if (winamp)
            o.i32(level.size()).i16(1).i16(0);
        for (Playlist p : level) {
            int count = p.tracks.size();
            if (p.group)
                for (Playlist c : lib.playlists.values())
                    if (c.parent == p.id)
                        count++;
            o.i32(p.id).i32(count);
            if (winamp)
                o.i16(p.group ? 1 : 0).i16(0);
            o.str0(p.name);
        }
        send(winamp ? 41 : 14, o.bytes());
    }

    /** Tells the app the current playlist changed (it asks for it again) and sends it. */
    private void currentPlaylistChanged() {
        if (winamp)
            send(35, new Out().i32(-1).bytes());
        else
            send(17, new Out().u8(0).i32(-1).bytes());
        sendPlaylist(-1);
    }

    private void playlistsChanged() {
        send(12, new byte[0]);
        if (!winamp)
            sendPlaylists(-1);
    }

    /** A library list: names (0 artists, 2 genres, 4 composers), albums (6) or tracks (7, 8). */
    private void sendList(int id, int kind, List<Track> tracks) {
        Out o = new Out();
        int count = 0;
        if (kind == 0 || kind == 2 || kind == 4) {
            for (String n : lib.names(kind, tracks)) {
                o.str0(n);
                count++;
            }
        } else if (kind == 6) {
            // In album name order, the order the app shows without sorting.
            List<Album> albums = lib.albumsOf(tracks);
            albums.sort((x, y) -> x.title.compareToIgnoreCase(y.title));
            for (Album a : albums) {
                byte[] name = Wire.utf8(a.title), artist = Wire.utf8(a.artist);
                o.i16(name.length).i16(artist.length).i16(lib.trackCount(a)).i16(a.year)
                        .i32(name.length + artist.length + 2).raw(name).u8(0).raw(artist).u8(0);
                count++;
            }
        } else {
            for (Track t : tracks) {
                if (winamp)
                    winampItem(o, t);
                else
                    foobarItem(o, t);
                count++;
            }
        }
        byte[] items = o.bytes();
        send(winamp ? 19 : 22, new Out().i32(id).i32(count).u8(kind).raw(items).bytes());
    }

    /** WINAMP track record: lengths, disc, skip, seconds, number, rating, flags 1 (folder id and path follow). */
    private void winampItem(Out o, Track t) {
        byte[] title = Wire.utf8(t.title), artist = Wire.utf8(t.artist), album = Wire.utf8(t.album.title), path = Wire.utf8(t.path);
        int skip = title.length + artist.length + album.length + 3 + 4 + path.length + 1;
        o.i16(title.length).i16(artist.length).i16(album.length).i16(t.disc).i32(skip).i32(t.seconds)
                .i16(t.number).u8(t.rating).u8(1)
                .raw(title).u8(0).raw(artist).u8(0).raw(album).u8(0).i16(t.folderId).i16(path.length).raw(path).u8(0);
    }

    /** FOOBAR track record: artist, title and album lengths, kbps, skip, ms, year, rating, flags 0. */
    private void foobarItem(Out o, Track t) {
        byte[] artist = Wire.utf8(t.artist), title = Wire.utf8(t.title), album = Wire.utf8(t.album.title);
        o.i16(artist.length).i16(title.length).i16(album.length).i16(t.kbps)
                .i32(artist.length + title.length + album.length + 3).i32(t.seconds * 1000)
                .i16(t.album.year).u8(t.rating).u8(0).raw(artist).u8(0).raw(title).u8(0).raw(album).u8(0);
    }
}
