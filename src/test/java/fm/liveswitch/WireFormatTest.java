/*
 * Checks the byte layout of each WSS packet type. Each check builds a packet, compares the bytes
 * from getBuffer with a hand-written layout, parses those bytes with WssPacket.parse and reads the
 * fields back. The first byte holds the version in its high nibble and the type in its low nibble:
 * the key frame request with version 15 and type 2 is written as 0xF2. Media packets are also
 * parsed from corrupted copies: parse accepts them, and getPayload is what throws.
 */
package fm.liveswitch;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WireFormatTest
{
	/**
	 * Expected bytes are passed as ints so values above 127 need no casts. The unchecked cast back
	 * to P holds because the parsed class has just been asserted equal to the original's.
	 */
	@SuppressWarnings("unchecked")
	private static <P extends WssPacket> P roundTrip(P packet, int... expected)
	{
		byte[] bytes = packet.getBuffer().toBytes();
		byte[] want = new byte[expected.length];
		for (int i = 0; i < want.length; i++)
		{
			want[i] = (byte)expected[i];
		}
		// The packet type is the assertion message, so a failure names the packet whose layout
		// differs.
		assertArrayEquals(want, bytes, packet.getPacketType().toString());
		WssPacket parsed = WssPacket.parse(DataBuffer.fromBytes(bytes));
		assertSame(packet.getClass(), parsed.getClass());
		assertEquals(packet.getPacketType(), parsed.getPacketType());
		assertEquals(packet.getVersion(), parsed.getVersion());
		return (P)parsed;
	}

	@Test
	void everyPacketTypeBuildsItsLayoutAndParsesBack()
	{
		// Audio layout: type 0, stream 5, the low 32 bits of the timestamp (0x100000102 is sent as
		// 0,0,1,2, so 0x102 comes back), payload start index 10, a 3-byte payload length of 2,
		// then the payload. Index 10 leaves no room for a size, so getResolution is null.
		WssMediaPacket media = roundTrip(new WssMediaPacket(new byte[] { 9, 8 }, 5, 0x100000102L), 0x00, 5, 0, 0, 1, 2, 10, 0, 0, 2, 9, 8);
		assertEquals(5, media.getStreamId());
		assertEquals(0x102L, media.getTimestamp());
		assertArrayEquals(new byte[] { 9, 8 }, media.getPayload().toBytes());
		assertNull(media.getResolution());

		WssChangeMediaParametersRequest change = new WssChangeMediaParametersRequest(3);
		change.setWidth(640);
		change.setHeight(480);
		change.setFrameRate(30);
		change.setMuteRequested(true);
		change.setDisableRequested(true);
		change.setBitrate(0xABCDE);
		// Width and height take two bytes each (0x0280 = 640, 0x01E0 = 480) and frame rate takes
		// one. Bitrate 0xABCDE takes 20 bits, and its top nibble A shares byte 0x6A with the mute
		// and disable flags in the upper four bits.
		change = roundTrip(change, 0x01, 3, 0x02, 0x80, 0x01, 0xE0, 30, 0x6A, 0xBC, 0xDE);
		assertEquals(3, change.getStreamId());
		assertEquals(640, change.getWidth());
		assertEquals(480, change.getHeight());
		assertEquals(30, change.getFrameRate());
		assertEquals(0xABCDE, change.getBitrate());
		assertTrue(change.getMuteRequested() && change.getDisableRequested());

		assertEquals(4, roundTrip(new WssChangeMediaParametersResponse(4), 0x09, 4).getStreamId());
		WssKeyFrameRequest keyFrame = new WssKeyFrameRequest(6);
		keyFrame.setVersion(15);
		keyFrame = roundTrip(keyFrame, 0xF2, 6);
		assertEquals(15, keyFrame.getVersion());
		assertEquals(6, keyFrame.getStreamId());
		// Transaction ids are two big-endian bytes.
		assertEquals(0xBEEF, roundTrip(new WssStunRequest(0xBEEF), 0x03, 0xBE, 0xEF).getTransactionId());
		assertEquals(0x0102, roundTrip(new WssStunResponse(0x0102), 0x04, 1, 2).getTransactionId());

		WssResetStreamRequest reset = new WssResetStreamRequest(9);
		assertFalse(reset.getAllStreams());
		reset.setAllStreams(true);
		// With allStreams set, the stream byte is written as 0 instead of the 9 given, and parsing
		// 0 gives allStreams back.
		assertTrue(roundTrip(reset, 0x05, 0).getAllStreams());

		WssStreamStateUpdate streamState = roundTrip(new WssStreamStateUpdate(2, ConnectionState.Connected), 0x06, 2, 3);
		assertEquals(2, streamState.getStreamId());
		assertEquals(ConnectionState.Connected, streamState.getState());

		// A 4-byte length of 12 comes before the JSON text of the message.
		WssSignallingMessage signalling = roundTrip(new WssSignallingMessage(new Message("x")), 0x07, 0, 0, 0, 12, '{', '"', 't', 'y', 'p', 'e', '"', ':', '"', 'x', '"', '}');
		assertEquals("x", signalling.getMessage().getType());

		// The id is written as UTF-8: two bytes for é and three for €. The 5 before them matches
		// that byte count, not the 2 characters.
		WssConnectionStateUpdate connState = roundTrip(new WssConnectionStateUpdate("é€", ConnectionState.Failing), 0x08, 0, 4, 5, 0xC3, 0xA9, 0xE2, 0x82, 0xAC);
		assertEquals("é€", connState.getConnectionId());
		assertEquals(ConnectionState.Failing, connState.getState());
	}

	@Test
	void videoMediaPacketCarriesItsSizeAndBadBoundsAreRefused()
	{
		// Video layout: index byte 14 leaves room for width 16383 (0x3FFF) and height 1080
		// (0x0438) ahead of the 3-byte length. 0xFFFFFFFF is the largest timestamp its four bytes
		// hold.
		WssMediaPacket video = roundTrip(new WssMediaPacket(new byte[] { 1, 2, 3 }, 200, 0xFFFFFFFFL, 16383, 1080), 0x00, 200, 0xFF, 0xFF, 0xFF, 0xFF, 14, 0x3F, 0xFF, 0x04, 0x38, 0, 0, 3, 1, 2, 3);
		assertEquals(16383, video.getResolution().getWidth());
		assertEquals(1080, video.getResolution().getHeight());
		assertEquals(0xFFFFFFFFL, video.getTimestamp());
		assertArrayEquals(new byte[] { 1, 2, 3 }, video.getPayload().toBytes());

		byte[] good = video.getBuffer().toBytes();
		// Each pair is {offset, new value}. An index of 18 points past the 17-byte packet, an
		// index of 2 points inside the header, and a length of 4 overruns the 3 bytes left after
		// index 14.
		int[][] corruptions = { { 6, 18 }, { 6, 2 }, { 13, 4 } };
		String[] refusals = { "index of 18", "index of 2", "length of 4" };
		for (int i = 0; i < corruptions.length; i++)
		{
			byte[] bad = good.clone();
			bad[corruptions[i][0]] = (byte)corruptions[i][1];
			WssMediaPacket packet = (WssMediaPacket)WssPacket.parse(DataBuffer.fromBytes(bad));
			// The message is read from the cause of the RuntimeException that getPayload throws.
			assertEquals("Invalid WssMediaPacket payload " + refusals[i], assertThrows(RuntimeException.class, packet::getPayload).getCause().getMessage());
		}
		// Six bytes end before offset 6, where the index byte would be.
		WssMediaPacket tooShort = (WssMediaPacket)WssPacket.parse(DataBuffer.fromBytes(new byte[] { 0, 1, 0, 0, 0, 0 }));
		assertTrue(assertThrows(RuntimeException.class, tooShort::getPayload).getCause().getMessage().contains("too short"));
		// A stream id must fit one byte and a transaction id two bytes, so constructing with 256
		// or 65536 throws.
		assertThrows(RuntimeException.class, () -> new WssKeyFrameRequest(256));
		assertThrows(RuntimeException.class, () -> new WssStunRequest(65536));
	}

	@Test
	void changeRequestBitFieldsDoNotDisturbEachOther()
	{
		WssChangeMediaParametersRequest r = new WssChangeMediaParametersRequest(7);
		// A fresh request marks no field as changed.
		assertFalse(r.getMuteChangeRequest() || r.getEnableChangeRequest() || r.getBitrateChangeRequest() || r.getWidthChangeRequest() || r.getHeightChangeRequest() || r.getFrameRateChangeRequest());
		r.setBitrate(0xFFFFF);
		r.setFrameRate(255);
		r.setMuteRequested(true);
		r.setEnableRequested(true);
		assertTrue(r.getMuteRequested() && r.getEnableRequested());
		assertFalse(r.getUnmuteRequested() || r.getDisableRequested());
		assertEquals(0xFFFFF, r.getBitrate());
		// Turning the mute and enable flags on and off leaves the 20-bit bitrate next to them
		// unchanged.
		r.setMuteRequested(false);
		r.setEnableRequested(false);
		assertTrue(r.getUnmuteRequested() && r.getDisableRequested());
		assertEquals(0xFFFFF, r.getBitrate());
		r.setBitrate(0);
		r.setDisableRequested(false);
		r.setUnmuteRequested(false);
		assertTrue(r.getUnmuteRequested() && r.getEnableRequested() && !r.getBitrateChangeRequest());
		assertEquals(255, r.getFrameRate());
		assertEquals(0, r.getWidth() + r.getHeight());
		// Final bytes: zero width and height, frame rate 255, then 0x90 and two zero bytes. The
		// flag nibble is 9 and every bitrate bit is zero.
		assertArrayEquals(new byte[] { 0x01, 7, 0, 0, 0, 0, (byte)255, (byte)0x90, 0, 0 }, r.getBuffer().toBytes());
	}
}
