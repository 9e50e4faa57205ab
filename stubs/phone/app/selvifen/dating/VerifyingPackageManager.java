/*
 * Stands in for the device's package manager where it reads a package archive's signature:
 * Robolectric parses a package archive but cannot collect its signatures, which the device does;
 * here the JDK's jar verifier reads the signing certificate of the archive's manifest instead.
 */
package app.selvifen.dating;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class VerifyingPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream input = jar.getInputStream(entry)) {
                input.readAllBytes();
            }
            Certificate[] certificates = entry.getCertificates();
            if (certificates == null) return null;
            info.signatures = new Signature[] {new Signature(certificates[0].getEncoded())};
            return info;
        } catch (Exception unverified) {
            return null;
        }
    }

    /**
     * The installed app reports the certificate of the build-made key that signs the stand-in's
     * update, as a device does for an app signed with that key.
     */
    public static void installSignedByUpdateKey(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("target/stub-update.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        PackageInfo installed = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        installed.signatures = new Signature[] {new Signature(keys.getCertificate("update").getEncoded())};
    }
}
