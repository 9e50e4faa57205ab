package app.selvifen.dating;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "app.selvifen.dating";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 74;
    public static final String VERSION_NAME = "1.3.70";
    public static final String DATING_API_BASE = "https://dating-api.example";
    public static final String DATING_CONFIG_URL = "https://raw.githubusercontent.com/example-owner/example-config/main/backend.json";
    public static final String DATING_FIREBASE_API_KEY = "";
    public static final String DATING_FIREBASE_APP_ID = "";
    public static final String DATING_FIREBASE_PROJECT_ID = "";
    public static final String DATING_FIREBASE_SENDER_ID = "";
}
