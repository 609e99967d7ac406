// Stand-in for the Xray core library (libv2ray), which this build cannot have: makes core
// controllers. It routes nothing; see CoreController.
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler, ProcessFinder finder) {
        return new CoreController(handler, finder);
    }
}
