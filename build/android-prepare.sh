#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run by pom.xml before the compile:
# unpacks each AAR's classes onto the class paths, links the app's and the libraries' resources
# with aapt2 (target/resources.ap_ and every R.java), writes com.example.BuildConfig and the file
# that tells Robolectric where the resources are.
# Arguments: the stand-in server's origin (may be empty), the version name.
set -euo pipefail
server="${1:-}"
version="$2"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$T/aar-x" "$T/res-zips" "$GEN"
mkdir -p "$T/aar-x" "$T/res-zips" "$GEN/com/example" "$T/classes/com/android/tools" "$T/test-classes"

libs=()
packages=()
for scope in main test; do
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
    done
    [ "$scope" = main ] || continue
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # The API 29 framework that aapt2 links against has no android:lStar (API 31).
      find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
      aapt2 compile --dir "$dir/res" -o "$T/res-zips/$name.zip"
      libs+=(-R "$T/res-zips/$name.zip")
    fi
  done
done

aapt2 compile --dir src/main/res -o "$T/res-zips/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com\.example$' | sort -u | paste -sd: -)
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${libs[@]}" -R "$T/res-zips/app.zip" \
  --java "$GEN" --extra-packages "$extra" --non-final-ids

top=$(pwd)
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$top/$T/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.example
EOF

cat > "$GEN/com/example/BuildConfig.java" <<EOF
package com.example;

/** Build constants, written by build/android-prepare.sh. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.example";
    public static final String VERSION_NAME = "$version";
    /**
     * The stand-in server's origin: the system property winbate.server, else the build's setting.
     * Empty keeps the URLs that the code names.
     */
    public static final String SERVER = System.getProperty("winbate.server", "$server");
    public static final String API_BASE_URL = url("https://api.example", "/api/v1/");
    public static final String REALTIME_EVENTS_URL = url("https://app.example", "/api/v1/realtime/events?portal=player");
    public static final String PUSH_URL = url("https://push.example", "/api/v1/player/push");
    public static final String SPORTSBOOK_LAUNCH_URL = url("https://sportsbook-partner.example", "/api/v1/sportsbook/iframe/launch");

    private static String url(String origin, String path) {
        return (SERVER.isEmpty() ? origin : SERVER) + path;
    }
}
EOF
