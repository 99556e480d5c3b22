package com.evnonia.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// In-app provenance for build triage: parses bundle-manifest.json (the installed
// Node bundle's own record) together with the app's versionName / versionCode /
// buildType. Every embedded value passes a strict allowlist before surfacing.
final class AppVersion {
  /**
   * Letter first, then up to 63 letters, digits or hyphens, so 64 characters at most.
   */
  private static final Pattern NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9-]{0,63}$");
  /**
   * 7 to 40 lowercase hex digits with an optional "-dirty" suffix; "A1B2C3D" is rejected because
   * of its case.
   */
  private static final Pattern BUILD_ID = Pattern.compile("^[0-9a-f]{7,40}(-dirty)?$");

  final String versionName;
  final int versionCode;
  final String buildType;
  final String buildId;
  final String moduleProfile;
  final List<String> modules;
  final boolean bundleMatches;

  private AppVersion(String versionName, int versionCode, String buildType, String buildId,
      String moduleProfile, List<String> modules, boolean bundleMatches) {
    this.versionName = versionName;
    this.versionCode = versionCode;
    this.buildType = buildType;
    this.buildId = buildId;
    this.moduleProfile = moduleProfile;
    this.modules = modules;
    this.bundleMatches = bundleMatches;
  }

  static AppVersion load(Context context) {
    String json = null;
    try (InputStream in =
        context.getAssets().open("nodejs-project/bundle-manifest.json")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[16384];
      int n;
      // read() returns -1 at end of stream and never 0 with a non-empty buffer, so this loop stops
      // only at the end.
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      json = new String(out.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      json = null;
    }
    return from(json, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.BUILD_TYPE);
  }

  // Parses manifest JSON (null = no bundle) and cross-checks it against the values
  // passed in by the caller. versionName/versionCode/buildType never come from the
  // manifest - the manifest only vouches for the bundle inside. A mismatch is
  // reported by describe() as a rebuild hint.
  static AppVersion from(String json, String versionName, int versionCode, String buildType) {
    String buildId = "unknown";
    String moduleProfile = "unknown";
    List<String> modules = new ArrayList<>();
    boolean bundleMatches = false;
    if (json != null) {
      try {
        // Only this constructor can throw here, since the opt* calls return defaults. A malformed
        // manifest therefore leaves every field at its initial value.
        JSONObject o = new JSONObject(json);
        buildId = clean(o.optString("buildId"), BUILD_ID);
        moduleProfile = clean(o.optString("moduleProfile"), NAME);
        JSONArray list = o.optJSONArray("modules");
        if (list != null) {
          for (int i = 0; i < list.length(); i++) {
            String name = clean(list.optString(i), NAME);
            // "unknown" is the rejection marker of clean(), so a module literally named "unknown"
            // is dropped as well.
            if (!"unknown".equals(name)) {
              modules.add(name);
            }
          }
        }
        // A missing versionCode reads as -1 and never equals a non-negative code. A missing
        // versionName reads as "".
        bundleMatches = versionName != null && versionName.equals(o.optString("versionName"))
            && o.optInt("versionCode", -1) == versionCode;
      } catch (JSONException ignored) {
        // treated as a missing bundle record
      }
    }
    // Read-only, so holders of the field cannot alter it.
    return new AppVersion(versionName, versionCode, buildType, buildId, moduleProfile,
        Collections.unmodifiableList(modules), bundleMatches);
  }

  private static String clean(String value, Pattern pattern) {
    return value != null && pattern.matcher(value).matches() ? value : "unknown";
  }

  // Single-line build status.
  String describe() {
    return "EVNONIA " + versionName + " (" + versionCode + "), " + buildType + ", build " + buildId
        + ", modules " + moduleProfile + ": " + (modules.isEmpty() ? "none" : String.join(", ", modules))
        + (bundleMatches ? "" : " - BUNDLE VERSION MISMATCH, rebuild with android/build.sh");
  }
}
