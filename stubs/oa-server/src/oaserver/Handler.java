// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

/** One endpoint: answers a request. Handlers run one at a time, so they may change the Store freely. */
@FunctionalInterface
public interface Handler {
	Response handle(Request r) throws Exception;
}
