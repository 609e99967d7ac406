package tlsclient;

import tlsconfig.PinConfig;

/**
 * The TLS client CertPinningPlugin holds while attached to an engine; it keeps its pin settings.
 */
public final class PinningTlsClient {
    /**
     * The config is final, so a client keeps the same pin settings for its whole life.
     */
    private final PinConfig config;

    public PinningTlsClient(PinConfig config) {
        this.config = config;
    }
}
