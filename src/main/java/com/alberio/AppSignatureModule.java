/*
 * Exposes to React Native JavaScript, under the name AppSignatureModule, the SHA-256 digests of
 * the certificates the app package was signed with. getAppSignature reads the package's signatures
 * from PackageManager, hashes each one, and joins the hex strings made by bytesToHex into one
 * promise result.
 */
package com.alberio;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppSignatureModule extends ReactContextBaseJavaModule {

    private final static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Turns each byte into two lowercase hex characters, high nibble first. Masking with 0xFF
     * drops sign extension, so byte -1 becomes 255 and gives "ff", and 0x0A gives "0a".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j* 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    AppSignatureModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppSignatureModule";
    }

    @ReactMethod
    public void getAppSignature(Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // digest() resets md, so each signature is hashed on its own rather than chained onto
            // the one before it.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Each hash gets a comma in front, so two signatures give ",<hex1>,<hex2>" and an
            // empty signature array resolves to "".
            String items = "";
            for (Signature signature : signatures){
                md.update(signature.toByteArray());
                items = items + "," + bytesToHex(md.digest());
            }
            promise.resolve(items);
        } catch (PackageManager.NameNotFoundException e) {
            promise.reject("NameNotFound", e);
        } catch (NoSuchAlgorithmException e) {
            promise.reject("NoSuchAlgorithm", e);
        }
    }
}
