package io.torvoza.app;

/** Generated from src/main/templates by maven-resources-plugin filtering. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "${android.applicationId}";
    public static final String BUILD_TYPE = "${android.buildType}";
    public static final int VERSION_CODE = ${android.versionCode};
    public static final String VERSION_NAME = "${project.version}";
    public static final String GIT_COMMIT = "${git.commit.id.abbrev}";
    public static final String GIT_BRANCH = "${git.branch}";
    public static final String BUILD_TIMESTAMP = "${android.buildTimestamp}";
    public static final String CLOUD_BASE_URL = "${torvoza.cloudBaseUrl}";
    public static final String UPDATE_BASE_URL = "${torvoza.updateBaseUrl}";

    private BuildConfig() {}
}
