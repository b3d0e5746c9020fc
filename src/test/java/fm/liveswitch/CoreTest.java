/*
 * Tests the big-endian bit and byte access of DataBuffer and the settlement rules of Promise and
 * PromiseBase.all. Bit fields are written into buffers filled first with zeros and then with ones,
 * so that stray bits show either way, and each result is checked against a 32-bit word computed by
 * hand.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CoreTest
{
	@Test
	void bitFieldsCrossByteBoundariesAndLeaveOtherBitsUntouched()
	{
		// Each pair gives a field width and a bit offset from the top of the word at byte 1. Every
		// field crosses a byte boundary; for example, 20 bits at offset 5 spans all four bytes.
		int[][] fields = { { 2, 7 }, { 4, 6 }, { 14, 3 }, { 20, 5 } };
		for (int base : new int[] { 0x00, 0xFF })
		{
			for (int[] f : fields)
			{
				int n = f[0], offset = f[1];
				long mask = (1L << n) - 1;
				int value = (int)(0xA5A5A5A5L & mask);
				DataBuffer buffer = DataBuffer.allocate(6);
				for (int i = 0; i < 6; i++)
				{
					buffer.write8(base, i);
				}
				switch (n)
				{
					case 2: buffer.write2(value, 1, offset); break;
					case 4: buffer.write4(value, 1, offset); break;
					case 14: buffer.write14(value, 1, offset); break;
					default: buffer.write20(value, 1, offset); break;
				}
				// For 4 bits at offset 6 the shift is 32 - 6 - 4 = 22, which places the field in
				// bits 25 down to 22 of the word.
				int shift = 32 - offset - n;
				// The expected word is the base word with the field cleared and the value put in;
				// with a base of ones, all other bits must stay set.
				long word = (base == 0 ? 0 : 0xFFFFFFFFL) & ~(mask << shift) | ((long)value << shift);
				String label = n + "@" + offset + "/" + base;
				assertEquals(word, buffer.read32(1), label);
				assertEquals(base, buffer.read8(0), label);
				assertEquals(base, buffer.read8(5), label);
				int read = n == 2 ? buffer.read2(1, offset) : n == 4 ? buffer.read4(1, offset) : n == 14 ? buffer.read14(1, offset) : buffer.read20(1, offset);
				assertEquals(value, read, label);
			}
		}
	}

	@Test
	void bigEndianValuesAndSubsetViews()
	{
		DataBuffer buffer = DataBuffer.allocate(5);
		buffer.write32(0xF1020304L, 0);
		buffer.write8(0xEE, 4);
		assertArrayEquals(new byte[] { (byte)0xF1, 2, 3, 4, (byte)0xEE }, buffer.toBytes());
		assertEquals(0xF1020304L, buffer.read32(0));
		assertEquals(0xF102, buffer.read16(0));
		assertEquals(0x0304EE, buffer.read24(2));
		buffer.write16(0xABCD, 1);
		buffer.write24(0x123456, 2);
		assertArrayEquals(new byte[] { (byte)0xF1, (byte)0xAB, 0x12, 0x34, 0x56 }, buffer.toBytes());

		// The second subset is relative to the first, so it covers bytes 2 and 3 of the parent,
		// and writes through it show in the parent.
		DataBuffer sub = buffer.subset(1, 3).subset(1, 2);
		assertArrayEquals(new byte[] { 0x12, 0x34 }, sub.toBytes());
		sub.write8(0x7E, 1);
		sub.writeBytes(new byte[] { 0x01 }, 0);
		buffer.write(DataBuffer.fromBytes(new byte[] { 0x22 }), 4);
		assertArrayEquals(new byte[] { (byte)0xF1, (byte)0xAB, 0x01, 0x7E, 0x22 }, buffer.toBytes());
		// The view has length 2, so a subset of 2 from index 1 ends past it; the message sits on
		// the cause.
		Exception ex = assertThrows(RuntimeException.class, () -> sub.subset(1, 2));
		assertEquals("Subset 1+2 is outside a buffer of length 2.", ex.getCause().getMessage());
	}

	@Test
	void promiseSettlesOnceAndRunsCallbacksBeforeAndAfter()
	{
		List<String> log = new ArrayList<String>();
		Promise<String> p = new Promise<String>();
		// A throwing callback must not keep the later callbacks from running.
		p.then(v -> { throw new RuntimeException("callback fault"); });
		p.then(v -> log.add("a" + v), ex -> log.add("fail"));
		assertTrue(p.resolve("1"));
		p.then(v -> log.add("b" + v)).fail(ex -> log.add("fail"));
		// Once the promise is resolved, neither resolve nor reject changes the value, and both
		// return false.
		assertFalse(p.resolve("2"));
		assertFalse(p.reject(new Exception()));
		p.then(v -> log.add("c" + v));
		assertEquals(Arrays.asList("a1", "b1", "c1"), log);

		List<Exception> errors = new ArrayList<Exception>();
		Exception boom = new Exception("boom");
		Promise<Integer> q = new Promise<Integer>();
		q.fail(errors::add).then(v -> log.add("resolved"));
		assertTrue(q.reject(boom));
		q.then(v -> log.add("resolved"), errors::add);
		assertFalse(q.resolve(1));
		Promise<Integer> n = new Promise<Integer>();
		// A null exception still rejects the promise, and fail callbacks receive the null.
		n.reject(null);
		n.fail(errors::add);
		// The first boom comes from the fail callback added before rejection, the second from the
		// rejection handler added after it.
		assertEquals(Arrays.asList(boom, boom, null), errors);
		assertEquals(3, log.size());
	}

	@Test
	void allResolvesWhenEveryPromiseResolvesAndRejectsOnFirstRejection() throws Exception
	{
		Promise<String> a = new Promise<String>();
		Promise<Integer> b = new Promise<Integer>();
		Future<Object> both = PromiseBase.all(new Promise<?>[] { a, b });
		boolean[] settled = { false };
		both.then(v -> settled[0] = true, ex -> settled[0] = true);
		a.resolve("x");
		assertFalse(settled[0]);
		b.resolve(2);
		assertTrue(settled[0]);
		TestSupport.await(both);
		TestSupport.await(PromiseBase.all(new Promise<?>[0]));

		Exception boom = new Exception("boom");
		Promise<String> c = new Promise<String>();
		Promise<String> d = new Promise<String>();
		Future<Object> either = PromiseBase.all(new Promise<?>[] { c, d });
		c.reject(boom);
		assertSame(boom, TestSupport.awaitRejection(either));
		d.resolve("late");
		// A later resolve of the other promise does not change the rejection.
		assertSame(boom, TestSupport.awaitRejection(either));
	}
}
