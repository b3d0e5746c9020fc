/*
 * Records VP8 frames pushed into a VideoStream with a VideoSink and reads each file back as IVF.
 * The file starts with a 32-byte little-endian header holding codec, size, time base and frame
 * count. Each frame follows as a 4-byte length, an 8-byte timestamp and the data. The tests also
 * watch the sink's file open and close events and the control frames it raises on its input, which
 * is how it asks for a key frame.
 */
package fm.liveswitch.ivf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fm.liveswitch.DataBuffer;
import fm.liveswitch.MediaControlFrame;
import fm.liveswitch.PliControlFrame;
import fm.liveswitch.RemoteMedia;
import fm.liveswitch.VideoBuffer;
import fm.liveswitch.VideoFrame;
import fm.liveswitch.VideoStream;

class IvfVideoSinkTest
{
	// Key frame: 320x240 in 14-bit fields whose top (scaling) bits are set.
	private static final byte[] KEY = { 0x10, 0x02, 0x00, (byte)0x9D, 0x01, 0x2A, 0x40, (byte)0xC1, (byte)0xF0, 0x40, 5 };
	/**
	 * Its first byte has the low bit set, which VP8 uses for a frame that is not a key frame, and
	 * it lacks the 9D 01 2A start code that KEY carries.
	 */
	private static final byte[] INTER = { 0x11, 0x01, 0x00, 6 };

	@TempDir
	Path dir;

	/**
	 * JUnit makes a new instance for each test, so these start empty.
	 */
	private final VideoStream input = new VideoStream(null, new RemoteMedia());
	private final List<MediaControlFrame> controlFrames = new ArrayList<MediaControlFrame>();
	private final List<String> events = new ArrayList<String>();

	private VideoSink sink(String name)
	{
		// Registered before the sink exists, so no control frame the sink raises on its input is
		// missed.
		input.addOnRaiseControlFrames(frames -> controlFrames.addAll(Arrays.asList(frames)));
		VideoSink sink = new VideoSink(dir.resolve(name).toString(), input);
		sink.addOnFileOpen(() -> events.add("open"));
		sink.addOnFileClose(() -> events.add("close"));
		return sink;
	}

	private void send(byte[] data, int width, int height, long timestamp)
	{
		VideoFrame frame = new VideoFrame(new VideoBuffer(width, height, DataBuffer.fromBytes(data), new fm.liveswitch.vp8.Format()));
		frame.setTimestamp(timestamp);
		input.receiveFrame(frame);
	}

	private static ByteBuffer read(String path) throws Exception
	{
		return ByteBuffer.wrap(Files.readAllBytes(Path.of(path))).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] next(ByteBuffer file, int length)
	{
		byte[] bytes = new byte[length];
		file.get(bytes);
		return bytes;
	}

	@Test
	void recordsVp8FramesAsIvf() throws Exception
	{
		VideoSink sink = sink("out.ivf");
		// A base above 32 bits shows that timestamps are written unchanged in all 8 bytes.
		long base = 0x1_0000_0000L;
		// Size -1 makes the header take 320x240 from KEY: 0xC140 & 0x3FFF = 320 and 0x40F0 &
		// 0x3FFF = 240.
		send(KEY, -1, -1, base);
		send(INTER, 320, 240, base + 3000);
		send(INTER, 320, 240, base + 6000);
		assertEquals(List.of(base, base + 6000), List.of(sink.getBaseTimestamp(), sink.getLastTimestamp()));
		sink.destroy();
		assertEquals(List.of("open", "close"), events);
		assertEquals(dir.resolve("out.ivf").toString(), sink.getLastFilePath());

		ByteBuffer file = read(sink.getLastFilePath());
		assertArrayEquals("DKIF".getBytes(), next(file, 4));
		assertEquals(List.of((short)0, (short)32), List.of(file.getShort(), file.getShort()));
		assertArrayEquals("VP80".getBytes(), next(file, 4));
		// Width, height, 90000 and 1 as the time base, and a frame count of 3 once destroy has
		// closed the file.
		assertEquals(List.of((short)320, (short)240, 90000, 1, 3), List.of(file.getShort(), file.getShort(), file.getInt(), file.getInt(), file.getInt()));
		// Skips header bytes 28 to 31.
		file.position(32);
		for (Object[] frame : new Object[][] { { KEY, base }, { INTER, base + 3000 }, { INTER, base + 6000 } })
		{
			byte[] data = (byte[])frame[0];
			// Timestamps are written as received, not relative to the base.
			assertEquals(List.of(data.length, frame[1]), List.of(file.getInt(), file.getLong()));
			assertArrayEquals(data, next(file, data.length));
		}
		assertEquals(0, file.remaining());
		assertEquals(0, controlFrames.size());
	}

	@Test
	void firstFrameThatIsNotAKeyFrameIsRefusedWithAPli() throws Exception
	{
		VideoSink sink = sink("pli.ivf");
		// A first frame that is not a key frame is left out of the file, and a PLI is raised at
		// once.
		send(INTER, 64, 48, 100);
		assertEquals(1, controlFrames.size());
		assertTrue(controlFrames.get(0) instanceof PliControlFrame);
		send(KEY, 64, 48, 200);
		sink.destroy();

		ByteBuffer file = read(sink.getLastFilePath());
		// The sizes given with the frame win: 64x48 here, although KEY encodes 320x240. The frame
		// count is 1.
		assertEquals(List.of((short)64, (short)48, 1), List.of(file.getShort(12), file.getShort(14), file.getInt(24)));
		// 32 + 12 + 11 = 55 bytes, so nothing of the refused INTER frame was written.
		assertEquals(32 + 12 + KEY.length, file.limit());
		// Offset 36 comes after the header and the first 4-byte length.
		assertEquals(200L, file.getLong(36));
		assertEquals(1, controlFrames.size());
	}

	@Test
	void disablingClosesTheFileAndTheNextFrameOpensAnother() throws Exception
	{
		VideoSink sink = sink("split.ivf");
		send(KEY, 64, 48, 0);
		String first = sink.getOpenFilePath();
		// Disabling closes the file at once, and the open path reads null while no file is open.
		sink.setDisabled(true);
		assertNull(sink.getOpenFilePath());
		// A frame sent while disabled opens no file and is not written, so the events stay open,
		// close.
		send(KEY, 64, 48, 3000);
		assertEquals(List.of("open", "close"), events);
		byte[] firstFile = Files.readAllBytes(Path.of(first));

		sink.setDisabled(false);
		// The first frame after re-enabling opens a new file at a different path.
		send(KEY, 64, 48, 6000);
		send(INTER, 64, 48, 9000);
		String second = sink.getLastFilePath();
		assertNotEquals(first, second);
		sink.destroy();
		assertEquals(List.of("open", "close", "open", "close"), events);
		// The second recording leaves the first file untouched.
		assertArrayEquals(firstFile, Files.readAllBytes(Path.of(first)));
		assertEquals(1, read(first).getInt(24));
		// The second file holds two frames and starts at 6000.
		assertEquals(List.of(2, 6000L), List.of(read(second).getInt(24), read(second).getLong(36)));
	}
}
