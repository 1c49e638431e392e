package com.dorvevex.dschat;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** The DeepSeek API key, AES-GCM encrypted with its own Android Keystore key in "api_key". */
final class ApiKeyStore {
    private static final String PREF_DATA = "key_data";
    private static final String PREF_IV = "key_iv";
    private static final String KEY_ALIAS = "ds_api_key";
    private final SharedPreferences prefs;

    ApiKeyStore(Context context) {
        prefs = context.getSharedPreferences("api_key", Context.MODE_PRIVATE);
    }

    /** Loads the Keystore key, or creates it on first use. */
    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        java.security.Key existing = keyStore.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /** Gives null when no key is stored or it can no longer be decrypted. */
    synchronized String get() {
        String data = prefs.getString(PREF_DATA, null);
        String vector = prefs.getString(PREF_IV, null);
        if (data == null || vector == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(vector, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    /** Returns whether the encrypted key and its IV were committed together. */
    synchronized boolean set(String secret) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            return prefs.edit()
                    .putString(PREF_DATA, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString(PREF_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .commit();
        } catch (Exception ex) {
            return false;
        }
    }

    synchronized void clear() {
        prefs.edit().remove(PREF_DATA).remove(PREF_IV).commit();
    }
}
