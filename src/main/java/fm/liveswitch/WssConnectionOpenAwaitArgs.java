/*
 * Pairs the id of a requesting connection with a promise that yields a WssServiceConnection. Both
 * fields are set in the constructor, stay changeable through their setters, and are not checked
 * for null.
 */
package fm.liveswitch;

class WssConnectionOpenAwaitArgs {
    private Promise<WssServiceConnection> _promise;
    public Promise<WssServiceConnection> getPromise() {
        return _promise;
    }
    private String _requestingConnectionId;
    public String getRequestingConnectionId() {
        return _requestingConnectionId;
    }
    public void setPromise(Promise<WssServiceConnection> value) {
        _promise = value;
    }
    public void setRequestingConnectionId(String value) {
        _requestingConnectionId = value;
    }
    public WssConnectionOpenAwaitArgs(String requestingConnectionId, Promise<WssServiceConnection> promise) {
        setRequestingConnectionId(requestingConnectionId);
        setPromise(promise);
    }
}
