/*
 * Checks OpenStreetMap tile URLs and downloads them with a client that has a 32 MiB disk cache, a
 * 5-second call limit and redirects turned off, so only the requested URL is fetched.
 */
package app.selvifen.dating;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Fetches only OpenStreetMap raster tiles with zoom levels 2 to 15. */
final class MapTiles {
  private final OkHttpClient client;

  MapTiles(Context context) {
    client = new OkHttpClient.Builder()
        .cache(new Cache(new File(context.getCacheDir(), "map-tiles"), 32L * 1024 * 1024))
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(5, TimeUnit.SECONDS)
        .build();
  }

  static boolean accepts(String value) {
    HttpUrl url = HttpUrl.parse(value);
    if (url == null || !url.isHttps() || !url.host().equals("tile.openstreetmap.org")
        || url.port() != 443 || !url.username().isEmpty() || !url.password().isEmpty()
        || url.query() != null || url.fragment() != null
        || !url.encodedPath().matches("/[0-9]{1,2}/[0-9]{1,5}/[0-9]{1,5}\\.png")) {
      return false;
    }
    // The path pattern limits each number to five digits, so the parsing below cannot fail or
    // overflow.
    List<String> segments = url.pathSegments();
    int zoom = Integer.parseInt(segments.get(0));
    if (zoom < 2 || zoom > 15) {
      return false;
    }
    // This is the number of tiles per axis at a zoom: zoom 3 gives 8, so x and y must be 0 to 7.
    int limit = 1 << zoom;
    int x = Integer.parseInt(segments.get(1));
    int y = Integer.parseInt(segments.get(2).replace(".png", ""));
    return x < limit && y < limit;
  }

  DatingServer.Image open(String value) {
    try {
      Response response = client.newCall(new Request.Builder()
          .url(value)
          .header("User-Agent", "DatingApp-Android/" + BuildConfig.VERSION_NAME + " (+https://dating-app.example/)")
          .build()).execute();
      ResponseBody body = response.body();
      // Content-Type must equal image/png exactly; on success the body stream stays open and
      // belongs to the returned Image.
      if (response.isSuccessful() && body != null && "image/png".equals(response.header("Content-Type"))) {
        return new DatingServer.Image("image/png", body.byteStream());
      }
      // The response is closed here only on the rejected path.
      response.close();
    } catch (IOException ignored) {
    }
    return null;
  }
}
