// Stand-in for the Xray core library (libv2ray), which this build cannot have: the callback the core
// calls when it has started and when it has shut down.
package libv2ray;

public interface CoreCallbackHandler {
    long startup() throws Exception;

    long shutdown() throws Exception;

    long onEmitStatus(long status, String message) throws Exception;
}
