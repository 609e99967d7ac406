// Stand-in for the Xray core library (libv2ray), which this build cannot have. It reads the JSON
// config it is given, opens the log file the config names, and calls the callback handler's startup
// and shutdown the way the core does. It routes nothing.
package libv2ray;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final ProcessFinder finder;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler, ProcessFinder finder) {
        this.handler = handler;
        this.finder = finder;
    }

    /** Starts the core on the config text; a config without inbounds or outbounds is refused. */
    public void startLoop(String configContent, int tunFd) throws Exception {
        if (running) {
            return;
        }
        JSONObject config = new JSONObject(configContent);
        if (config.optJSONArray("inbounds") == null || config.optJSONArray("outbounds") == null) {
            throw new JSONException("config has no inbounds or outbounds");
        }
        JSONObject log = config.optJSONObject("log");
        String errorLog = log != null ? log.optString("error", "") : "";
        if (!errorLog.isEmpty()) {
            File file = new File(errorLog);
            file.getParentFile().mkdirs();
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException("cannot open log " + errorLog);
            }
        }
        running = true;
        handler.startup();
    }

    public void stopLoop() throws Exception {
        if (!running) {
            return;
        }
        running = false;
        handler.shutdown();
    }

    public boolean getIsRunning() {
        return running;
    }
}
