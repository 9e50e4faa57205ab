/*
 * Turns a poll reply or a push data map into a checked notice of id, expiry and optional profile
 * id, then prepare adds a profile preview fetched through DatingServer. Both entry points pass
 * into create, which returns null instead of throwing for any bad id or expiry. prepare returns
 * null to suppress the notice. It returns a Ready with a null preview for a text-only notice, or a
 * Ready with name, about text and a downscaled photo.
 */
package app.selvifen.dating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validated metadata from either a poll reply or a push message. */
record DatingNotice(
    String id,
    long expiresAt,
    long profileId
) {
  static final String CHECK = "/api/v1/dating/subscription/check";

  private static final int MAX_PHOTO_BYTES = 3 * 1024 * 1024;
  /**
   * This is 2^53 − 1, the largest integer a JavaScript number holds exactly; any larger profile id
   * becomes 0, meaning no profile.
   */
  private static final long MAX_JS_ID = 9007199254740991L;

  record Preview(
      String name,
      String about,
      Bitmap photo
  ) {
  }

  record Ready(
      DatingNotice notice,
      Preview preview
  ) {
  }

  static DatingNotice fromPoll(DatingServer.Reply reply, boolean manualTest) {
    if (reply.status() != 200) {
      return null;
    }
    try {
      JSONObject json = new JSONObject(reply.body());
      // Without a true "notify" nothing is shown; with manualTest the reply must also carry a true
      // "test" flag.
      if (!json.optBoolean("notify") || (manualTest && !json.optBoolean("test"))) {
        return null;
      }
      // Missing fields arrive as empty strings: create rejects them for id and expiry and treats
      // an empty profile id as no profile.
      return create(
          json.optString("notification_id"),
          json.optString("expires_at"),
          json.optString("profile_id")
      );
    } catch (JSONException exception) {
      return null;
    }
  }

  static DatingNotice fromPush(Map<String, String> data) {
    if (!"dating_update".equals(data.get("type"))) {
      return null;
    }
    return create(
        data.get("notification_id"),
        data.get("expires_at"),
        data.get("profile_id")
    );
  }

  private static DatingNotice create(String id, String expiresRaw, String profileRaw) {
    if (id == null
        || !id.matches("[A-Za-z0-9._:-]{1,128}")
        || expiresRaw == null) {
      return null;
    }
    try {
      long expires = Long.parseLong(expiresRaw);
      // An absent or empty profile id gives 0, but a non-numeric one drops the whole notice
      // through NumberFormatException.
      long profileId = profileRaw == null || profileRaw.isEmpty() ? 0 : safeProfileId(Long.parseLong(profileRaw));
      // A zero or negative expiry rejects the notice.
      return expires > 0 ? new DatingNotice(id, expires, profileId) : null;
    } catch (NumberFormatException exception) {
      return null;
    }
  }

  Ready prepare(Context context, DatingServer server) {
    if (!PushConfiguration.canPost(context, this)) {
      return null;
    }
    // Profile 0 or an enabled privacy lock skips the fetch and posts the notice without a preview.
    if (profileId == 0 || new PrivacyLock(context).enabled()) {
      return new Ready(this, null);
    }
    DatingServer.Reply detail = server.request(
        "GET",
        "/api/v1/dating/profiles/" + profileId,
        null,
        null
    );
    // A missing profile drops the notice entirely; any other non-200 status falls back to a plain
    // notice.
    if (detail.status() == 404) {
      return null;
    }
    if (detail.status() != 200) {
      return new Ready(this, null);
    }
    try {
      JSONObject profile = new JSONObject(detail.body()).getJSONObject("data");
      // A body that describes a different profile suppresses the notice.
      if (profile.optLong("id") != profileId) {
        return null;
      }
      String name = limit(profile.optString("name"), 72);
      String about = limit(profile.optString("about"), 160);
      JSONArray photos = profile.optJSONArray("photos");
      // Photo sources are tried in order: first entry of photos, then photo_url, then
      // fallback_photo_url.
      String url = photos == null ? "" : photos.optString(0);
      if (!server.canLoadImage(url)) {
        url = profile.optString("photo_url");
      }
      if (!server.canLoadImage(url)) {
        url = profile.optString("fallback_photo_url");
      }
      return new Ready(this, new Preview(name, about, readPhoto(server, url)));
    } catch (JSONException exception) {
      return new Ready(this, null);
    }
  }

  /**
   * Collapses runs of whitespace and control characters to one space and counts code points.
   * Longer text keeps graphemes − 1 code points plus an ellipsis, so an 80-code-point name limited
   * to 72 becomes 71 code points and "…".
   */
  private static String limit(String value, int graphemes) {
    String safe = value.replaceAll("[\\s\\p{Cntrl}]+", " ").trim();
    if (safe.codePointCount(0, safe.length()) <= graphemes) {
      return safe;
    }
    int end = safe.offsetByCodePoints(0, graphemes - 1);
    return safe.substring(0, end).trim() + "\u2026";
  }

  private static Bitmap readPhoto(DatingServer server, String url) {
    DatingServer.Image image = server.openImage(url);
    if (image == null) {
      return null;
    }
    try (InputStream input = image.stream();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Stops before writing a chunk that would push the total past 3 MiB, so an oversized photo
        // is never fully buffered.
        if (output.size() + read > MAX_PHOTO_BYTES) {
          return null;
        }
        output.write(buffer, 0, read);
      }
      byte[] bytes = output.toByteArray();
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      // A bounds-only decode reads the dimensions without allocating pixels; undecodable data
      // leaves width below 1 and is rejected.
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      if (bounds.outWidth < 1
          || bounds.outHeight < 1
          || Math.max(bounds.outWidth, bounds.outHeight) > 16_384) {
        return null;
      }
      BitmapFactory.Options scaled = new BitmapFactory.Options();
      scaled.inSampleSize = 1;
      int pixels = Math.max(bounds.outWidth, bounds.outHeight);
      // Doubles the sample size until the longer side fits 1024; for example 4000 px goes to 2000,
      // then 1000 at inSampleSize 4.
      while (pixels / scaled.inSampleSize > 1_024) {
        scaled.inSampleSize *= 2;
      }
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, scaled);
    } catch (IOException | RuntimeException exception) {
      return null;
    }
  }

  static long safeProfileId(long value) {
    return value > 0 && value <= MAX_JS_ID ? value : 0;
  }
}
