package app.selvifen.dating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import app.selvifen.dating.backend.BackendStub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The app's own network classes against the backend stand-in, reached through the app's URLs. */
@RunWith(RobolectricTestRunner.class)
public class DatingServerTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStub.start();
    }

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void liveServerReadsOptionsAndOneProfile() throws Exception {
        DatingServer server = DatingServer.live(context);
        DatingServer.Reply options = server.request("GET", "/api/v1/dating/options", null, null);
        assertEquals(200, options.status());
        assertTrue(new JSONObject(options.body()).getJSONArray("cities").length() > 0);
        DatingServer.Reply profile = server.request("GET", "/api/v1/dating/profiles/1", null, null);
        assertEquals(200, profile.status());
        assertEquals("Анна", new JSONObject(profile.body()).getJSONObject("data").getString("name"));
        assertEquals(404, server.request("GET", "/api/v1/dating/profiles/99", null, null).status());
    }

    @Test
    public void endpointOutsideTheApiIsRefusedBeforeAnyCall() {
        DatingServer.Reply reply = DatingServer.live(context).request("GET", "/api/v1/dating/admin", null, null);
        assertEquals(400, reply.status());
        assertEquals("{\"message\":\"Недопустимый запрос\"}", reply.body());
    }

    @Test
    public void openImageStreamsAProfilePhoto() throws Exception {
        DatingServer.Image image = DatingServer.live(context).openImage("https://dating-api.example/dating/photo/1/2");
        assertNotNull(image);
        assertEquals("image/png", image.mime());
        try (InputStream stream = image.stream()) {
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/backend/data/photos/1-2.png")), stream.readAllBytes());
        }
        assertNull(DatingServer.live(context).openImage("https://dating-api.example/dating/photo/1/3"));
    }

    @Test
    public void openPreviewForwardsTheRange() throws Exception {
        DatingServer.Preview preview = DatingServer.live(context).openPreview(
                "https://dating-api.example/storage/profile_previews/anna.mp4", "bytes=100-199");
        assertNotNull(preview);
        assertEquals(206, preview.status());
        assertEquals("video/mp4", preview.mime());
        assertEquals("bytes 100-199/4128", preview.headers().get("Content-Range"));
        byte[] whole = Files.readAllBytes(Path.of("stubs/backend/data/storage/profile_previews/anna.mp4"));
        try (InputStream stream = preview.stream()) {
            assertEquals(100, stream.skip(100));
            byte[] part = stream.readAllBytes();
            assertEquals(100, part.length);
            assertEquals(whole[150], part[50]);
        }
    }

    @Test
    public void backendDirectoryTakesTheOriginFromBackendJson() {
        BackendDirectory.Resolver resolver = BackendDirectory.resolver(context);
        resolver.check(true);
        // Nothing else sets an origin: without backend.json it would stay null.
        assertEquals("https://dating-api.example", String.valueOf(resolver.origin(null)));
    }

    @Test
    public void mapTilesOpensAPngTile() throws Exception {
        String tile = "https://tile.openstreetmap.org/3/4/2.png";
        assertTrue(MapTiles.accepts(tile));
        DatingServer.Image image = new MapTiles(context).open(tile);
        assertNotNull(image);
        try (InputStream stream = image.stream()) {
            assertEquals(0x89, stream.read());
        }
        assertNull(new MapTiles(context).open("https://tile.openstreetmap.org/3/9/2.png"));
    }

    @Test
    @Config(shadows = VerifyingPackageManager.class)
    public void appReleaseDownloadsAndChecksThePackage() throws Exception {
        // The installed app carries the update's signing certificate, as a build of the same key would.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("target/stub-update.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        PackageInfo installed = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        installed.signatures = new Signature[] {new Signature(keys.getCertificate("update").getEncoded())};

        AppRelease.Ready ready = AppRelease.prepare(context, DatingServer.live(context));
        assertNotNull(ready);
        assertEquals(75, ready.version());
        assertEquals("1.3.71", ready.name());
        assertArrayEquals(Files.readAllBytes(Path.of("target/stub-update.apk")), Files.readAllBytes(ready.file().toPath()));
        assertEquals(75, AppRelease.pending(context).version());
    }
}
