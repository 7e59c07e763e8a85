package com.drarobex.main.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import com.abclvcha.main.R;

import unnamed.Codec;
import unnamed.SecurityChecker;
import unnamed.VpnController;

/** The app's own package: where its APK is, and the key that the server's encrypted data is sealed with. */
public class Signature {

    /** The path of the installed APK. */
    public static String getApkPath() {
        return VpnController.getApplication().getPackageCodePath();
    }

    private static byte[] key() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(VpnController.getApplication().getPackageName().getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);
        return key;
    }

    /** Opens data sealed with Codec 2 under the app's key. */
    public static String decrypt(byte[] data) throws GeneralSecurityException {
        return new String(Codec.get(2).decrypt(key(), data), StandardCharsets.UTF_8);
    }

    /** Opens a Base64 response body sealed like decrypt's data. */
    public static byte[] decryptBody(String body) {
        try {
            return Codec.get(2).decrypt(key(), Base64.decode(body, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return body.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Marks the app as changed when it runs under another package than its resources were built for. */
    public static void verify() {
        if (!R.class.getPackage().getName().equals(VpnController.getApplication().getPackageName())) {
            SecurityChecker.tampered = true;
        }
    }
}
