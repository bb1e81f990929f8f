/*
 * Builds every outgoing frame: a 12-byte little-endian header of magic number, opcode and payload
 * length, then the payload, handed whole to ProtocolBase.feed. Many requests share opcode 7 or 4
 * and differ only in a leading sub-command byte followed by one or two ints. Strings go out as
 * UTF-8 with a trailing zero byte, and optional strings are announced by flag bits. None of these
 * methods waits for or returns a reply.
 */
package evnomex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Each sender builds one complete frame and passes it to connection.feed after flip, which sets
 * the limit to the bytes actually written. Casting to Buffer before flip keeps the call bound to
 * Buffer.flip, which runtimes older than Java 9 also have.
 */
public class FoobarWriter {

	/**
	 * The only state, and it is final, so the senders may be called in any order.
	 */
	private final ProtocolBase connection;
	
	public FoobarWriter(ProtocolBase connection) {
		super();
		this.connection = connection;
	}
	
	// header: magic, opcode, payload length
	private ByteBuffer createHeader(int opcode, int payload) {
		// Capacity is exactly 12 header bytes plus the payload, all little-endian. Writing more
		// throws BufferOverflowException. Writing less sends a frame shorter than its length field
		// claims.
		ByteBuffer result = ByteBuffer.allocate(12 + payload);
		result.order(ByteOrder.LITTLE_ENDIAN);
		// The same number FoobarDecoder.getType returns.
		result.putInt(1932704603);
		result.putInt(opcode);
		// The length counts only the bytes after the header, never the 12 header bytes.
		result.putInt(payload);
		return result;
	}
	
	public void setTimer(boolean enabled, Status.SleepTimerMode mode, Status.SleepTimerAction action, int minutes) {
		// The payload is 8 bytes: enabled, display mode, action and a zero byte, then the int
		// minutes. A null mode or action throws NullPointerException in the switch.
		ByteBuffer buf = createHeader(66, 8);
		buf.put((byte) (enabled ? 1 : 0));
		switch (mode) {
		case PLAYBACK:
			buf.put((byte) 2);
			break;
		case TIME:
			buf.put((byte) 1);
			break;
		default:
			break;
		}
		switch (action) {
		case SHUTDOWN:
			buf.put((byte) 2);
			break;
		case STANDBY:
			buf.put((byte) 3);
			break;
		case STOP:
			buf.put((byte) 1);
			break;
		default:
			break;
		}
		buf.put((byte) 0);
		// minutes follows the four single bytes as a full int.
		buf.putInt(minutes);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void search(String val, int id) {
		byte[] encoded = Utf8Codec.encode(val);
		// The size comes from encoded.length, not val.length(). For example, "abc" gives a payload
		// of 4 + 3 + 1 = 8 and a frame of 20 bytes.
		ByteBuffer buf = createHeader(29, 4 + (encoded.length + 1));
		buf.putInt(id);
		buf.put(encoded);
		buf.put((byte) 0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestTrackInfo(int position, int playlist) {
		// The payload is 10 bytes: position, playlist and a trailing zero short.
		ByteBuffer buf = createHeader(56, 4 + 4 + 2);
		buf.putInt(position);
		buf.putInt(playlist);
		buf.putShort((short)0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestAlbumCover(String albumArt, String artist, short trackNr, int trackId, int length, byte bitRate) {
		// Without album art no frame is sent at all. The fixed part is 16 bytes: three ints, a
		// short and two bytes.
		if (albumArt == null || albumArt.length() == 0) return;
		byte[] encodedAlbumArt = Utf8Codec.encode(albumArt);
		// For a null or empty artist, encodedArtist stays null and hasArtist stays false.
		byte[] encodedArtist = null;
		if (artist != null && artist.length() != 0) {
			encodedArtist = Utf8Codec.encode(artist);
		}
		boolean hasArtist = false;
		// For example, 10 art bytes plus a 5-byte artist give 16 + 11 + (4 + 5 + 1) = 37.
		int msgLen = 4 + 4 + 4 + 2 + 1 + 1 + encodedAlbumArt.length + 1;
		if (encodedArtist != null && encodedArtist.length != 0) {
			msgLen += 4 + encodedArtist.length + 1;
			hasArtist = true;
		}
		ByteBuffer buf = createHeader(46, msgLen);
		// The art length goes first; the art bytes themselves follow after the two single bytes.
		buf.putInt(encodedAlbumArt.length);
		buf.putInt(trackId);
		buf.putInt(length);
		buf.putShort(trackNr);
		buf.put(bitRate);
		// This byte tells the receiver whether the length-prefixed artist block follows. A null or
		// empty artist leaves that block out.
		buf.put(hasArtist ? (byte) 1 : 0);
		buf.put(encodedAlbumArt);
		buf.put((byte) 0);
		if (hasArtist) {
			buf.putInt(encodedArtist.length);
			buf.put(encodedArtist);
			buf.put((byte) 0);
		}
		((Buffer) buf).flip();
		connection.feed(buf);
	}

	public void enqueueSearchResults(int searchId, int playlist, int track, int where) {
		ByteBuffer buf = createHeader(57, 4 + 4 + 4 + 4 + 2);
		buf.putInt(searchId);
		// track is written before playlist, the reverse of the parameter order.
		buf.putInt(track);
		buf.putInt(playlist);
		buf.putInt(where);
		buf.putShort((short)0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void setVolume(short volume) {
		// The same 5-byte opcode 7 shape as sendCommand, with sub-command 4.
		ByteBuffer buf = createHeader(7, 1 + 4);
		buf.put((byte) 4);
		// Masking sends the unsigned value, so (short) -1 goes out as 65535, not -1.
		buf.putInt((int)volume & 0xFFFF);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestCover(int position, int playlist, short size) {
		// 15 bytes: position, playlist and size, then a zero byte and a zero int.
		ByteBuffer buf = createHeader(64, 4 + 4 + 2 + 1 + 4);
		buf.putInt(position);
		buf.putInt(playlist);
		buf.putShort(size);
		buf.put((byte) 0);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}

	/**
	 * Opcode 7 carries a one-byte sub-command and an int, 5 payload bytes. setVolume writes the
	 * same shape inline.
	 */
	private void sendCommand(byte opcodeData, int payload) {
		ByteBuffer buf = createHeader(7, 1 + 4);
		buf.put(opcodeData);
		buf.putInt(payload);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void seek(int value) {
		// value is sent unchanged, with no range check here.
		sendCommand((byte) 12, value);
	}
	
	public void setStopAfterCurrent(boolean a) {
		// The flag goes out as int 1 or 0.
		sendCommand((byte) 15, a ? 1 : 0);
	}
	
	public void sendPlaybackCommand(PlaybackCommand cmd) {
		int op = -1;
		// A null cmd throws NullPointerException here. A constant without a case returns without
		// sending anything.
		switch (cmd) {
		case NEXT:
			op = 6;
			break;
		case PAUSE:
			op = 2;
			break;
		case PLAY:
			op = 1;
			break;
		case PREV:
			op = 7;
			break;
		case RANDOM:
			op = 13;
			break;
		case STOP:
			op = 3;
			break;
		default:
			return;
		}
		// Only the sub-command byte carries the action; the int is always 0. For example, NEXT
		// sends sub-command 6.
		sendCommand((byte) op, 0);
	}
	
	public void requestPlaylists(int value) {
		sendCommand((byte) 5, value);
	}

	public void playTrack(int value) {
		// The same bytes that sendCommand((byte) 8, value) would build.
		ByteBuffer buf = createHeader(7, 1 + 4);
		buf.put((byte) 8);
		buf.putInt(value);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestStatus() {
		// Opcode 4 requests use a sub-command byte followed by one or two ints. The declared
		// length must match, either 5 or 9.
		ByteBuffer buf = createHeader(4, 1 + 4 + 4);
		buf.put((byte) 2);
		buf.putInt(0);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void deleteTrack(int position, int playlist) {
		ByteBuffer buf = createHeader(4, 1 + 4 + 4);
		// The 9-byte form, with position then playlist.
		buf.put((byte) 21);
		buf.putInt(position);
		buf.putInt(playlist);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestState() {
		// The 5-byte form of opcode 4: sub-command 22 and a zero int.
		ByteBuffer buf = createHeader(4, 1 + 4);
		buf.put((byte) 22);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void rateCurrentTrack(byte val) {
		// Opcode 10 has a one-byte payload, so the whole frame is 13 bytes.
		ByteBuffer buf = createHeader(10, 1);
		buf.put(val);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void sendPayload(byte[] val) {
		// val must hold exactly 16 bytes. More overflows the buffer, and fewer sends a frame
		// shorter than its declared length.
		ByteBuffer buf = createHeader(27, 16);
		buf.put(val);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void setPlaybackOrder(int val) {
		ByteBuffer buf = createHeader(4, 1 + 4 + 4);
		buf.put((byte) 4);
		// The first int is always 3, and val follows as the second.
		buf.putInt(3);
		buf.putInt(val);
		((Buffer) buf).flip();
		connection.feed(buf);
	}

	public void clearPlaylist() {
		ByteBuffer buf = createHeader(4, 1 + 4 + 4);
		// Both ints are zero; only the sub-command differs from requestStatus and requestLyrics.
		buf.put((byte) 7);
		buf.putInt(0);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestLyrics() {
		ByteBuffer buf = createHeader(4, 1 + 4 + 4);
		buf.put((byte) 6);
		buf.putInt(0);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestArtists(int val) {
		ByteBuffer buf = createHeader(4, 1 + 4 + 4);
		buf.put((byte) 9);
		// val goes in the first int and the second is zero; requestGenres, requestComposers and
		// deletePlaylist differ only in the sub-command byte.
		buf.putInt(val);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestGenres(int val) {
		ByteBuffer buf = createHeader(4, 1 + 4 + 4);
		buf.put((byte) 20);
		buf.putInt(val);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestComposers(int val) {
		ByteBuffer buf = createHeader(4, 1 + 4 + 4);
		buf.put((byte) 11);
		buf.putInt(val);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}

	public void deletePlaylist(int val) {
		ByteBuffer buf = createHeader(4, 1 + 4 + 4);
		buf.put((byte) 14);
		buf.putInt(val);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void browse(int id, String title, String album, String artist, String albumArtist) { 
		// Null and empty strings are left out entirely, with no terminator, and their flag bit
		// stays clear. For example, a title of "ab" alone gives a payload of 8 + 3 = 11 and flags
		// 1.
		int payload = 4 + 4;
		byte[] encodedTitle = null;
		byte[] encodedAlbum = null;
		byte[] encodedArtist = null;
		byte[] encodedAlbumArtist = null;
		if (title != null && title.length() != 0) {
			encodedTitle = Utf8Codec.encode(title);
			payload += encodedTitle.length + 1;
		}
		if (album != null && album.length() != 0) {
			encodedAlbum = Utf8Codec.encode(album);
			payload += encodedAlbum.length + 1;
		}
		if (artist != null && artist.length() != 0) {
			encodedArtist = Utf8Codec.encode(artist);
			payload += encodedArtist.length + 1;
		}
		if (albumArtist != null && albumArtist.length() != 0) {
			encodedAlbumArtist = Utf8Codec.encode(albumArtist);
			payload += encodedAlbumArtist.length + 1;
		}
		// one bit per string that is present
		int flags = 0;
		if (encodedTitle != null)
			flags |= 1;
		if (encodedAlbum != null)
			flags |= 2;
		if (encodedArtist != null)
			flags |= 4;
		if (encodedAlbumArtist != null)
			flags |= 8;
		ByteBuffer buf = createHeader(48, payload);
		buf.putInt(id);
		// flags goes out as a full int right after id, and the present strings follow in bit
		// order.
		buf.putInt(flags);
		if (encodedTitle != null) {
			buf.put(encodedTitle);
			buf.put((byte) 0);
		}
		if (encodedAlbum != null) {
			buf.put(encodedAlbum);
			buf.put((byte) 0);
		}
		if (encodedArtist != null) {
			buf.put(encodedArtist);
			buf.put((byte) 0);
		}
		if (encodedAlbumArtist != null) {
			buf.put(encodedAlbumArtist);
			buf.put((byte) 0);
		}
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestAlbums(int val) {
		// Unlike artists, genres and composers, albums use the 5-byte opcode 7 form.
		sendCommand((byte) 10, val);
	}
	
	public void createPlaylist(String str) {
		byte[] data = Utf8Codec.encode(str); 
		// For example, "Mix" gives a 4-byte payload: three UTF-8 bytes and the terminator.
		ByteBuffer buf = createHeader(23, data.length + 1);
		buf.put(data);
		buf.put((byte) 0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestPlaylist(int val) {
		// The payload is only the 4-byte id; selectPlaylist has the same shape under opcode 25.
		ByteBuffer buf = createHeader(24, 4);
		buf.putInt(val);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void selectPlaylist(int val) {
		ByteBuffer buf = createHeader(25, 4);
		buf.putInt(val);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void stopAndClear() {
		// With an empty payload, the frame is the 12-byte header alone, and flip sets the limit to
		// 12.
		ByteBuffer buf = createHeader(32, 0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}

	public void playDynamicPlaylist(byte rating, boolean atLeast) {
		ByteBuffer buf = createHeader(33, 3);
		// The first byte is the mode: 0 here, and 1 in playUnplayed, which sends the rating and
		// flag bytes as zero.
		buf.put((byte) 0);
		buf.put(rating);
		buf.put(atLeast ? (byte) 1 : 0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void playUnplayed() {
		ByteBuffer buf = createHeader(33, 3);
		buf.put((byte) 1);
		buf.put((byte) 0);
		buf.put((byte) 0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void sendLogin(String password, byte clientId, byte[] salt) {
		// 18 bytes: the 16-byte hash, the byte 0x81 and clientId.
		ByteBuffer buf = createHeader(2, 16 + 2);
		byte[] hash;
		// The 16 bytes are MD5 over the password bytes, then the salt. An empty password, or a
		// missing MD5 provider, sends zero bytes instead. A null password throws
		// NullPointerException.
		if (!password.isEmpty()) {
			byte[] passwordAscii = Utf8Codec.encode(password);
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(passwordAscii);
				// The salt is hashed after the password, so swapping the two update calls would
				// change every hash.
				md.update(salt);
				hash = md.digest();
			} catch (NoSuchAlgorithmException e) {
				hash = new byte[16];
			}
		}
		else {
			hash = new byte[16];
		}
		buf.put(hash);
		buf.put((byte) 0x81);
		buf.put(clientId);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void sendKeepAlive() {
		// Type 28 with no payload, the same code FoobarDispatcher passes to onKeepAlive.
		ByteBuffer buf = createHeader(28, 0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void sendShutdownAction(Status.ShutdownAction action) {
		// The header is allocated before the switch, so an unmatched action discards it unsent.
		ByteBuffer buf = createHeader(4, 1 + 4);
		int payload = 0;
		// A null action throws NullPointerException. An action without a case returns before
		// anything is fed.
		switch (action) {
		case SHUTDOWN:
			payload = 2;
			break;
		case STANDBY:
			payload = 0;
			break;
		case REBOOT:
			payload = 1;
			break;
		default:
			return;
		}
		// Sub-command 18, with the int set to 2, 0 or 1 by the switch above.
		buf.put((byte) 18);
		buf.putInt(payload);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestTimer() {
		ByteBuffer buf = createHeader(4, 1 + 4);
		buf.put((byte) 13);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestPlaylistIndex() {
		ByteBuffer buf = createHeader(4, 1 + 4);
		// The 5-byte opcode 4 form with sub-command 5; requestPlaylists sends sub-command 5 over
		// opcode 7 instead.
		buf.put((byte) 5);
		buf.putInt(0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void renamePlaylist(int playlistId, String name) {
		byte[] data = Utf8Codec.encode(name);
		// playlistId precedes the string, and the terminator is counted in the length.
		ByteBuffer buf = createHeader(63, data.length + 1 + 4);
		buf.putInt(playlistId);
		buf.put(data);
		buf.put((byte) 0);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	/**
	 * This returns a new object on each call, so a caller may change it without affecting any
	 * other caller.
	 */
	public static NowPlayingInfo createDefaultSettings() {
		NowPlayingInfo settings = new NowPlayingInfo();
		// hasTrack, hasArtist, equalizerAvailable and hasAlbumArt start false; every other flag
		// set here starts true.
		settings.hasTrack = false;
		settings.hasArtist = false;
		settings.hasLibrary = true;
		settings.supportsSearch = true;
		settings.supportsComposers = true;
		settings.lyricsAvailable = true;
		settings.hasSleepTimer = true;
		settings.powerControl = true;
		settings.equalizerAvailable = false;
		settings.supportsPlaybackOrder = true;
		settings.supportsPlaylistMenu = true;
		settings.supportsClear = true;
		settings.hasPlaylists = true;
		settings.supportsEnqueue = true;
		settings.hasSavedPlaylists = true;
		settings.addEnabled = true;
		settings.renameEnabled = true;
		settings.deleteEnabled = true;
		settings.dynamicEnabled = true;
		settings.searchEnabled = true;
		settings.active = true;
		settings.hasSource = true;
		settings.hasAlbumArt = false;
		settings.supportsFolders = true;
		settings.supportsDelete = true;
		settings.hasExtra3 = true;
		settings.hasExtra4 = true;
		return settings;
	}
	
	public void enqueueFromLibrary(int trackLength, int year, int trackNr, String title, String album, String artist, String albumArtist) { 
		// The string rules are the same as in browse, written after three ints. For
		// example, title "ab" with trackNr 3 gives 12 + 3 + 4 = 19.
		int payload = 4 + 4 + 4;
		byte[] encodedTitle = null;
		byte[] encodedAlbum = null;
		byte[] encodedArtist = null;
		byte[] encodedAlbumArtist = null;
		if (title != null && title.length() != 0) {
			encodedTitle = Utf8Codec.encode(title);
			payload += encodedTitle.length + 1;
		}
		if (album != null && album.length() != 0) {
			encodedAlbum = Utf8Codec.encode(album);
			payload += encodedAlbum.length + 1;
		}
		if (artist != null && artist.length() != 0) {
			encodedArtist = Utf8Codec.encode(artist);
			payload += encodedArtist.length + 1;
		}
		if (albumArtist != null && albumArtist.length() != 0) {
			encodedAlbumArtist = Utf8Codec.encode(albumArtist);
			payload += encodedAlbumArtist.length + 1;
		}
		int flags = 0;
		if (encodedTitle != null)
			flags |= 1;
		if (encodedAlbum != null)
			flags |= 2;
		if (encodedArtist != null)
			flags |= 4;
		if (encodedAlbumArtist != null)
			flags |= 8;
		// -2 means no trailing track number
		if (trackNr != -2) {
			// Bit 28 tells the receiver that a four-byte track number follows the strings. The
			// flag and the payload size must change together.
			flags |= 0x10000000;
			payload += 4;
		}
		ByteBuffer buf = createHeader(49, payload);
		// trackLength, flags and year are the three leading ints, with flags second.
		buf.putInt(trackLength);
		buf.putInt(flags);
		buf.putInt(year);
		if (encodedTitle != null) {
			buf.put(encodedTitle);
			buf.put((byte) 0);
		}
		if (encodedAlbum != null) {
			buf.put(encodedAlbum);
			buf.put((byte) 0);
		}
		if (encodedArtist != null) {
			buf.put(encodedArtist);
			buf.put((byte) 0);
		}
		if (encodedAlbumArtist != null) {
			buf.put(encodedAlbumArtist);
			buf.put((byte) 0);
		}
		// Written after all the strings, which matches the payload += 4 above.
		if (trackNr != -2)
			buf.putInt(trackNr);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void requestFolder(ArrayList<Integer> ids) {
		// A null list is sent as zero ids. A null element throws NullPointerException on unboxing,
		// and nothing is fed. For example, three ids give 4 + 2 + 12 = 18.
		int count = ids != null ? ids.size() : 0;
		ByteBuffer buf = createHeader(51, 4 + 2 + 4 * count);
		buf.putInt(count);
		// The short after the count is 0 here and 1 in enqueueFolder.
		buf.putShort((short) 0);
		if (ids != null)
			for (Integer id : ids)
				buf.putInt(id);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
	public void enqueueFolder(ArrayList<Integer> ids, int playlist, int where) {
		int count = ids != null ? ids.size() : 0;
		// This adds a leading playlist and a trailing where to the requestFolder layout. Three ids give 4
		// + 4 + 2 + 12 + 4 = 26.
		ByteBuffer buf = createHeader(53, 4 + 4 + 2 + 4 * count + 4);
		// playlist comes first, then the same count, short and ids as in requestFolder, then
		// where.
		buf.putInt(playlist);
		buf.putInt(count);
		buf.putShort((short) 1);
		if (ids != null)
			for (Integer id : ids)
				buf.putInt(id);
		buf.putInt(where);
		((Buffer) buf).flip();
		connection.feed(buf);
	}
	
}
