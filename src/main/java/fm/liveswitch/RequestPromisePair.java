/*
 * Couples a request of any type T with an untyped Promise, both set by the constructor and
 * replaceable through setters; the class only stores them and adds no checking or ordering.
 */
package fm.liveswitch;

class RequestPromisePair<T> {

    private Promise<Object> _fulfillmentPromise;
    public Promise<Object> getFulfillmentPromise() {
        return _fulfillmentPromise;
    }
    public void setFulfillmentPromise(Promise<Object> value) {
        _fulfillmentPromise = value;
    }

    private T _request;
    public T getRequest() {
        return _request;
    }
    public void setRequest(T value) {
        _request = value;
    }

    public RequestPromisePair(T request, Promise<Object> fulfillmentPromise) {
        this.setRequest(request);
        this.setFulfillmentPromise(fulfillmentPromise);
    }
}
