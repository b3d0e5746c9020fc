/*
 * Holds one queued renegotiation, the promise handed in by the caller together with the connection
 * configuration it asked for, so both can be dequeued and dispatched as one unit.
 */
package fm.liveswitch;

class RenegotiateRequest {
    private Promise<Object> _fulfillmentPromise;
    public Promise<Object> getFulfillmentPromise() {
        return _fulfillmentPromise;
    }
    public void setFulfillmentPromise(Promise<Object> value) {
        _fulfillmentPromise = value;
    }

    private ConnectionConfig _requestedConfig;
    public ConnectionConfig getRequestedConfig() {
        return _requestedConfig;
    }
    public void setRequestedConfig(ConnectionConfig value) {
        _requestedConfig = value;
    }

    public RenegotiateRequest() {
    }
}
