/*
 * Serializes renegotiation requests for one connection. push queues a request, and each attempt
 * takes the oldest one and passes its promise and config to the registered ready listeners, then
 * marks a renegotiation as running. Attempts happen on push, when the connection reaches
 * Connected, when signalling returns to Stable, and when markRenegotiationComplete clears the
 * running flag, so each handed-off request needs that call before the next can start. Queue and
 * flag changes happen under the lock passed to the constructor. destroy detaches from the
 * connection events and rejects every still-queued promise with null.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.List;

class RenegotiationManager {

    /**
     * The dispatcher walks a copy of this list, so a listener that adds or removes listeners while
     * being invoked does not disturb the loop in progress.
     */
    private List<IAction2<Promise<Object>, ConnectionConfig>> __onReadyToRenegotiate = new ArrayList<IAction2<Promise<Object>, ConnectionConfig>>();
    /**
     * Composite dispatcher built on the first add and nulled when the list empties;
     * tryPoppingCachedRequest treats null as nobody listening.
     */
    private IAction2<Promise<Object>, ConnectionConfig> _onReadyToRenegotiate = null;
    public void addOnReadyToRenegotiate(IAction2<Promise<Object>, ConnectionConfig> value) {
        if (value != null)
        {
            if (_onReadyToRenegotiate == null) {
                _onReadyToRenegotiate = new IAction2<Promise<Object>, ConnectionConfig>() {
			public void invoke(final Promise<Object> promise, final ConnectionConfig config) {
				for (IAction2<Promise<Object>, ConnectionConfig> handler : new ArrayList<IAction2<Promise<Object>, ConnectionConfig>>(__onReadyToRenegotiate)) {
					handler.invoke(promise, config); }				}			};
            }
            try {
                __onReadyToRenegotiate.add(value);
            }
            catch (Exception e) {
                Log.error("Could not attach event listener.", e);
            }
        }
    }
    public void removeOnReadyToRenegotiate(IAction2<Promise<Object>, ConnectionConfig> value) {
        // Delegates that carry an id are matched by that id, so a newly built delegate with the
        // same id removes the stored instance even though it is a different object.
        if (value instanceof IActionDelegate2) {
            IAction2<Promise<Object>, ConnectionConfig> existing = Global.findIActionDelegate2WithId(__onReadyToRenegotiate, ((IActionDelegate2)value).getId());
            if (existing != null) {
                value = existing;
            }
        }
        try {
            __onReadyToRenegotiate.remove(value);
        }
        catch (Exception e) {
        }
        // With no listeners left the dispatcher is dropped, and tryPoppingCachedRequest then leaves
        // requests queued.
        if (__onReadyToRenegotiate.size() == 0) {
            _onReadyToRenegotiate = null;
        }
    }

    /**
     * Supplied by the caller rather than created here, so renegotiation bookkeeping is serialized
     * with whatever else synchronizes on the same object.
     */
    private Object __lock;
    private ManagedConcurrentQueue<RenegotiateRequest> __cachedRequests;
    private IFunction0<Boolean> _canRenegotiate;
    private Connection __internalConnection;
    /**
     * True from the moment a request is handed to the listeners until markRenegotiationComplete
     * runs; while set, no further request leaves the queue.
     */
    private volatile boolean __renegotiating;

    public RenegotiationManager(Object sharedLock, Connection internalConnection, IFunction0<Boolean> canRenegotiate) {
        this.__cachedRequests = new ManagedConcurrentQueue<RenegotiateRequest> ();
        this.__lock = sharedLock;
        this.__internalConnection = internalConnection;
        // Each subscription carries a fixed id, and destroy later passes a new delegate with that
        // same id to unsubscribe.
        this.__internalConnection.addOnSignallingStateChange(new IActionDelegate1<Connection>() {
			public String getId() { return "fm.liveswitch.RenegotiationManager.processSignallingStateChanged"; }
			public void invoke(final Connection connection) {
				RenegotiationManager.this.processSignallingStateChanged(connection);
			}
		});
        this.__internalConnection.addOnStateChange(new IActionDelegate1<Connection>() {
			public String getId() { return "fm.liveswitch.RenegotiationManager.processConnectionStateChanged"; }
			public void invoke(final Connection connection) {
				RenegotiationManager.this.processConnectionStateChanged(connection);
			}
		});
        this._canRenegotiate = canRenegotiate;
    }

    public void destroy() {
        // remove event handler
        this.__internalConnection.removeOnSignallingStateChange(new IActionDelegate1<Connection>() {
			public String getId() { return "fm.liveswitch.RenegotiationManager.processSignallingStateChanged"; }
			public void invoke(final Connection connection) {
				RenegotiationManager.this.processSignallingStateChanged(connection);
			}
		});
        this.__internalConnection.removeOnStateChange(new IActionDelegate1<Connection>() {
			public String getId() { return "fm.liveswitch.RenegotiationManager.processConnectionStateChanged"; }
			public void invoke(final Connection connection) {
				RenegotiationManager.this.processConnectionStateChanged(connection);
			}
		});
        // remove references
        __internalConnection = null;
        _canRenegotiate = null;
        // clear pending cached requests
        RenegotiateRequest dequeued = null;
        // Drains the queue under the lock, rejecting each promise with null; with two queued
        // requests both are rejected and getCachedRequestsCount then returns zero.
        synchronized (__lock) {
            Holder<RenegotiateRequest> dequeuedHolder = new Holder<RenegotiateRequest>(dequeued);
            // tryDequeue reports success through its return value and writes the dequeued item
            // into the holder, so the loop stops once the queue is empty.
            boolean result = __cachedRequests.tryDequeue(dequeuedHolder);
            dequeued = dequeuedHolder.getValue(); 
            while (result) {
                dequeued.getFulfillmentPromise().reject(null);
                result = __cachedRequests.tryDequeue(dequeuedHolder);
                dequeued = dequeuedHolder.getValue();
            }
        }
    }

    /**
     * Counts only waiting requests; a request already handed to the listeners has left the queue
     * and is not included.
     */
    int getCachedRequestsCount() {
        return this.__cachedRequests.getCount();
    }

    /**
     * Must be called once per handed-off request, otherwise __renegotiating stays true and every
     * later request remains queued.
     */
    public void markRenegotiationComplete() {
        synchronized (__lock) {
            this.__renegotiating = false;
            // pop off a cached request and process it if possible, unless destroy has run
            if (_canRenegotiate != null) {
                this.tryPoppingCachedRequest();
            }
        }
    }

    private void processConnectionStateChanged(Connection sender) {
        // Only reaching Connected triggers an attempt; any other state leaves the queue untouched.
        if (Global.equals(sender.getState() , ConnectionState.Connected)) {
            synchronized (__lock) {
                // pop off a cached request and process it if possible
                this.tryPoppingCachedRequest();
            }
        }
    }

    private void processSignallingStateChanged(Connection sender) {
        // Only a return to Stable triggers an attempt, since other signalling states leave the
        // queue untouched.
        if (Global.equals(sender.getSignallingState() , SignallingState.Stable)) {
            synchronized (__lock) {
                // pop off a cached request and process it if possible
                this.tryPoppingCachedRequest();
            }
        }
    }

    /**
     * The request always joins the back of the queue before any attempt, so an older waiting
     * request is dispatched ahead of it even when a renegotiation could start right away.
     */
    public void push(Promise<Object> fulfillmentPromise, ConnectionConfig requestedConfig) {
        synchronized (__lock) {
            // build a renegotiate request with request and fulfillment promise
            final RenegotiateRequest request = new RenegotiateRequest();
            request.setFulfillmentPromise(fulfillmentPromise);
            request.setRequestedConfig(requestedConfig);
            // push request to back of cached queue
            this.__cachedRequests.enqueue(request);
            // pop off a cached request and process it if possible
            this.tryPoppingCachedRequest();
        }
    }

    /**
     * Callers hold __lock. A request stays queued while _canRenegotiate is false, another
     * renegotiation is running or no ready handler is registered.
     */
    private void tryPoppingCachedRequest() {
        // The gate is checked first; while it returns false nothing is dequeued, and a later event
        // or push retries.
        if (_canRenegotiate.invoke()) {
            if (!this.__renegotiating && _onReadyToRenegotiate != null) {
                // pop top cached request
                RenegotiateRequest dequeued = null;
                Holder<RenegotiateRequest> dequeuedHolder = new Holder<RenegotiateRequest>(dequeued);
                boolean result = __cachedRequests.tryDequeue(dequeuedHolder);
                dequeued = dequeuedHolder.getValue();
                if (result) {
                    // if a cached request was dequeued
                    IAction2<Promise<Object>, ConnectionConfig> onReadyToRenegotiate = _onReadyToRenegotiate;
                    if (onReadyToRenegotiate != null) {
                        // hand the request off for renegotiation
                        this.__renegotiating = true;
                        onReadyToRenegotiate.invoke(dequeued.getFulfillmentPromise(), dequeued.getRequestedConfig());
                    }
                }
            }
        }
    }
}
