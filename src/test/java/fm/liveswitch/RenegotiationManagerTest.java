/*
 * Tests RenegotiationManager on a Connection with no streams, which counts as ready only while it
 * is Connected with Stable signalling. Requests pushed before then are cached and handed to
 * handlers one at a time, each next one only after markRenegotiationComplete. The tests also check
 * that destroy drops the queue and that handlers are removed by id.
 */
package fm.liveswitch;

import static fm.liveswitch.TestSupport.await;
import static fm.liveswitch.TestSupport.awaitRejection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RenegotiationManagerTest
{
	private final Connection connection = new Connection(new Stream[0]);
	private final RenegotiationManager manager = new RenegotiationManager(new Object(), connection, () -> connection.getState() == ConnectionState.Connected && connection.getSignallingState() == SignallingState.Stable);
	private final List<ConnectionConfig> handed = new ArrayList<ConnectionConfig>();
	private final List<Promise<Object>> promises = new ArrayList<Promise<Object>>();

	/**
	 * Builds a handler with a fixed id, so that a separate instance carrying the same id can
	 * remove it.
	 */
	private static IActionDelegate2<Promise<Object>, ConnectionConfig> delegate(String id, List<ConnectionConfig> received)
	{
		return new IActionDelegate2<Promise<Object>, ConnectionConfig>()
		{
			public String getId()
			{
				return id;
			}

			public void invoke(Promise<Object> promise, ConnectionConfig config)
			{
				received.add(config);
			}
		};
	}

	private ConnectionConfig push()
	{
		ConnectionConfig config = new ConnectionConfig();
		Promise<Object> promise = new Promise<Object>();
		promises.add(promise);
		manager.push(promise, config);
		return config;
	}

	/**
	 * Sets an offer locally and then the same SDP as the answer, which brings the connection to
	 * Connected and Stable.
	 */
	private void connect() throws Exception
	{
		SessionDescription offer = await(connection.createOffer());
		await(connection.setLocalDescription(offer));
		await(connection.setRemoteDescription(new SessionDescription("answer", offer.getSdp())));
	}

	@Test
	void handsOutOneRequestAtATimeOnceConnectedAndStable() throws Exception
	{
		manager.addOnReadyToRenegotiate((promise, config) -> handed.add(config));
		ConnectionConfig first = push();
		// While a local offer is pending the signalling state is not Stable, so the request stays
		// cached.
		await(connection.setLocalDescription(await(connection.createOffer())));
		assertEquals(0, handed.size());
		assertEquals(1, manager.getCachedRequestsCount());

		await(connection.setRemoteDescription(new SessionDescription("answer", "v=0\r\n")));
		assertEquals(List.of(first), handed);
		ConnectionConfig second = push();
		// While the first renegotiation runs, later pushes are only cached.
		ConnectionConfig third = push();
		assertEquals(1, handed.size());
		assertEquals(2, manager.getCachedRequestsCount());

		// Each call releases exactly one cached request.
		manager.markRenegotiationComplete();
		assertEquals(List.of(first, second), handed);
		manager.markRenegotiationComplete();
		assertEquals(List.of(first, second, third), handed);
		assertEquals(0, manager.getCachedRequestsCount());
	}

	@Test
	void destroyRejectsQueuedRequestsAndDetachesFromTheConnection() throws Exception
	{
		manager.addOnReadyToRenegotiate((promise, config) -> handed.add(config));
		push();
		push();
		manager.destroy();
		// A renegotiation that ends after destroy completes without an error.
		manager.markRenegotiationComplete();
		// Both queued promises are awaited as rejections, and each yields null.
		assertNull(awaitRejection(promises.get(0)));
		assertNull(awaitRejection(promises.get(1)));
		assertEquals(0, manager.getCachedRequestsCount());

		// Reaching Connected and Stable after destroy must hand nothing out.
		connect();
		assertEquals(0, handed.size());
	}

	@Test
	void handlerRemovedByAnotherDelegateWithTheSameIdNoLongerReceives() throws Exception
	{
		List<ConnectionConfig> removed = new ArrayList<ConnectionConfig>();
		manager.addOnReadyToRenegotiate(delegate("handler", removed));
		manager.addOnReadyToRenegotiate((promise, config) -> handed.add(config));
		// A new instance with the same id removes the first handler, while the other handler still
		// receives.
		manager.removeOnReadyToRenegotiate(delegate("handler", new ArrayList<ConnectionConfig>()));
		connect();
		ConnectionConfig config = push();
		assertEquals(List.of(config), handed);
		assertEquals(0, removed.size());
	}
}
