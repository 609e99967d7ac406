package tlsconfig;

/**
 * Settings for a PinningTlsClient, made by CertPinningPlugin with one int value that it keeps.
 */
public final class PinConfig {
    /**
     * Final, so the value is fixed once the config is built.
     */
    private final int value;

    public PinConfig(int value) {
        this.value = value;
    }
}
