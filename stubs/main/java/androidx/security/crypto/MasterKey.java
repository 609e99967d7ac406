// Stand-in for androidx.security.crypto's MasterKey, which this build cannot have: holds no key
// (the real one lives in the device's key store).
package androidx.security.crypto;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class MasterKey {
    private MasterKey() {
    }

    public enum KeyScheme {
        AES256_GCM
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        public MasterKey build() throws GeneralSecurityException, IOException {
            return new MasterKey();
        }
    }
}
