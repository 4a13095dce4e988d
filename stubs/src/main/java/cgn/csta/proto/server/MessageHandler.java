// Stand-in for the maker's admin server library: the handler that MainThread hands each request to.
package cgn.csta.proto.server;

public interface MessageHandler<T> {

    /**
     * Returns the answer to send back, or null for none.
     */
    T handleMessage(T request);
}
