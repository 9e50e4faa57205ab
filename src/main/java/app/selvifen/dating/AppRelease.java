/*
 * Downloads, verifies and caches a newer APK of this same app so it can be offered as an update.
 * prepare reads release metadata from the server and drops anything not newer than the running
 * build or with a malformed name, digest or size. It then reuses a cached updates/update.apk that
 * still verifies, or streams a fresh copy into a temporary file, checks it and renames it into
 * place. Both paths record the release through remember, and pending later reads that record back
 * and re-checks the file. A file is accepted only when its length, SHA-256, package name, version
 * code and signatures all match.
 */
package app.selvifen.dating;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

final class AppRelease {
    /**
     * Upper bound of 100,000,000 bytes on the advertised size; downloads stop once they pass the
     * advertised size, so this also caps what gets written to disk.
     */
    private static final long MAX_BYTES = 100_000_000L;

    /**
     * A verified update that is ready to install: its version code, version name and cached APK.
     */
    record Ready(int version, String name, File file) {
    }

    /**
     * With nothing saved the version defaults to 0, which is not above the build's version code,
     * so null is returned before the file is touched.
     */
    static Ready pending(Context context) throws Exception {
        SharedPreferences saved = context.getSharedPreferences("dating_app_release", Context.MODE_PRIVATE);
        int version = saved.getInt("version", 0);
        if (version <= BuildConfig.VERSION_CODE) return null;
        File file = new File(context.getCacheDir(), "updates/update.apk");
        long size = saved.getLong("size", 0);
        // A missing size reads as 0 and fails here; the file is hashed and its signature checked
        // again so that a file changed or removed since it was recorded is not offered.
        if (size < 1 || size > MAX_BYTES || !file.isFile()
                || !matches(file, size, saved.getString("digest", ""))
                || !hasExpectedPackage(context, file, version)) return null;
        return new Ready(version, saved.getString("name", ""), file);
    }

    /**
     * apply writes asynchronously; callers must have verified the file first, since these keys are
     * what pending compares the cached file against.
     */
    private static Ready remember(Context context, int version, String name, File file, long size, String digest) {
        context.getSharedPreferences("dating_app_release", Context.MODE_PRIVATE).edit()
                .putInt("version", version).putString("name", name)
                .putLong("size", size).putString("digest", digest).apply();
        return new Ready(version, name, file);
    }

    /**
     * Returns null when the server has nothing newer or any check fails, and throws on I/O errors
     * or on missing JSON fields.
     */
    static Ready prepare(Context context, DatingServer server) throws Exception {
        JSONObject release;
        try (Response response = server.openRelease(false)) {
            if (!response.isSuccessful() || response.body() == null) return null;
            release = new JSONObject(DatingServer.readResponse(response.body().byteStream()));
        }
        int version = release.getInt("versionCode");
        if (version <= BuildConfig.VERSION_CODE) return null;
        String name = release.getString("versionName");
        String digest = release.getString("sha256");
        long size = release.getLong("size");
        // The name needs two to four dot-separated numbers, so "1.3.71" and "1.3" pass and "1"
        // fails; the digest must be lowercase hex to match the text that matches builds.
        if (!name.matches("[0-9]+(?:[.][0-9]+){1,3}") || !digest.matches("[0-9a-f]{64}")
                || size < 1 || size > MAX_BYTES) return null;

        File cache = new File(context.getCacheDir(), "updates");
        // An existing directory is fine; failing to create one is an error rather than a null
        // result.
        if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Update cache unavailable");
        File file = new File(cache, "update.apk");
        // A copy left by an earlier run that still verifies is reused without a download.
        if (file.isFile() && matches(file, size, digest) && hasExpectedPackage(context, file, version)) {
            return remember(context, version, name, file, size, digest);
        }

        // Download into a temporary file and publish it only once it has been verified.
        File partial = File.createTempFile("partial-", ".apk", cache);
        try {
            try (Response response = server.openRelease(true)) {
                ResponseBody body = response.body();
                // Anything not declared as an Android package archive is rejected before a byte is
                // written.
                if (!response.isSuccessful() || body == null || body.contentType() == null
                        || !"application".equals(body.contentType().type())
                        || !"vnd.android.package-archive".equals(body.contentType().subtype())) return null;
                try (InputStream input = body.byteStream();
                     FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[32 * 1024];
                    long copied = 0;
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        copied += count;
                        // Stopping as soon as the count passes the advertised size bounds disk
                        // use; a short download is caught by the length check in matches.
                        // Returning here still runs the finally, which deletes the partial file.
                        if (copied > size) return null;
                        output.write(buffer, 0, count);
                    }
                }
            }
            if (!matches(partial, size, digest) || !hasExpectedPackage(context, partial, version)) return null;
            // Only a fully verified file ever gets the update.apk name, so pending never sees a
            // half-written download.
            if (!partial.renameTo(file)) throw new IOException("Cannot publish verified APK to cache");
            return remember(context, version, name, file, size, digest);
        } finally {
            // After a successful rename this path no longer exists; otherwise this removes a
            // rejected or partial download.
            partial.delete();
        }
    }

    /**
     * The length is checked first so a file of the wrong size is never hashed. DigestInputStream
     * feeds each read into the digest, and each byte becomes two lowercase hex digits: 0x3A gives
     * nibbles 3 and 10, written as "3a".
     */
    private static boolean matches(File file, long expectedSize, String expectedSha256) throws Exception {
        if (file.length() != expectedSize) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (DigestInputStream input = new DigestInputStream(new FileInputStream(file), digest)) {
            byte[] buffer = new byte[32 * 1024];
            while (input.read(buffer) != -1) {
            }
        }
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) {
            actual.append(Character.forDigit((value >> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
        }
        return expectedSha256.contentEquals(actual);
    }

    /**
     * getPackageArchiveInfo returns null for a file it cannot parse. Signatures are compared
     * element by element against the installed app, so an APK signed with other keys is rejected
     * even when its package name and version match.
     */
    private static boolean hasExpectedPackage(Context context, File file, int version)
            throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        PackageInfo archive = packageManager.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        return archive != null && context.getPackageName().equals(archive.packageName)
                && archive.versionCode == version && installed.signatures != null
                && Arrays.equals(installed.signatures, archive.signatures);
    }
}
