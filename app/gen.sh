#!/usr/bin/env bash
# Generates R (Debian's aapt over the app's and the AARs' res), BuildConfig, the resources apk and
# Robolectric's test_config.properties for the app module.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
out=$app/target
gen=$out/generated-sources/android
cfg=$out/generated-test-resources/com/android/tools
mkdir -p "$gen" "$cfg"
res=() pkgs=()
for d in "$root"/aars/target/unpacked/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
pkgs+=(com.brarolia.V1Driver.Trial)   # V1DForegroundService names this flavor's R
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$gen/com/brarolia/V1Driver/BuildConfig.java" <<JAVA
package com.brarolia.V1Driver;

public final class BuildConfig {
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "free";
  public static final long buildTime = $(date +%s000)L;
}
JAVA
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.brarolia.V1Driver
PROPS
