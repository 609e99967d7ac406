// Stand-in for androidx.security.crypto's EncryptedSharedPreferences, which this build cannot have.
// It does not encrypt: create returns the context's own SharedPreferences of that name.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class EncryptedSharedPreferences {
    private EncryptedSharedPreferences() {
    }

    public enum PrefKeyEncryptionScheme {
        AES256_SIV
    }

    public enum PrefValueEncryptionScheme {
        AES256_GCM
    }

    public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
            PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme)
            throws GeneralSecurityException, IOException {
        // masterKey and both schemes go unused; the library encrypts with them.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
