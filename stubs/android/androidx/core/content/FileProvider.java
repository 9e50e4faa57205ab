/*
 * Stand-in for AndroidX's FileProvider, which no registry here serves: only the members this app
 * calls. It shares files under the cache folders named by the <cache-path> entries of the
 * android.support.FILE_PROVIDER_PATHS meta-data, as content://<authority>/<name>/<file>, and
 * opens them read-only for the app that was granted the uri.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String base = canonical(root.getValue());
            if (path.startsWith(base + "/")) return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(base.length() + 1), "/")).build();
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
        // Any mode but "r" is refused here, whereas AndroidX FileProvider also opens files in its
        // write modes.
        if (root == null || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        File file = new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2));
        if (!canonical(file).startsWith(canonical(root) + "/")) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new LinkedHashMap<>();
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Unknown authority " + authority);
        try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA)) {
            if (parser == null) throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
            for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                // Only <cache-path> entries become roots here; AndroidX FileProvider also reads
                // files-path, external-path and its other root tags.
                if (event == XmlResourceParser.START_TAG && "cache-path".equals(parser.getName())) {
                    String path = parser.getAttributeValue(null, "path");
                    roots.put(parser.getAttributeValue(null, "name"), new File(context.getCacheDir(), path == null ? "" : path));
                }
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException failure) {
            throw new IllegalArgumentException("Unreadable " + META_DATA + " meta-data", failure);
        }
        return roots;
    }

    private static String canonical(File file) {
        try { return file.getCanonicalPath(); }
        catch (IOException failure) { throw new IllegalArgumentException("Failed to resolve " + file, failure); }
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Only .apk gets its own type in this stub; AndroidX looks the extension up in MimeTypeMap and
     * falls back to application/octet-stream.
     */
    @Override public String getType(Uri uri) { return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream"; }
    /**
     * This stub returns null, whereas AndroidX answers with a cursor of display name and size
     * columns.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }
    /**
     * AndroidX deletes the shared file here; this stub throws instead.
     */
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException("No external deletes"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException("No external updates"); }
}
