#!/usr/bin/env bash
# Build script of this library (adapted from the build notes' proven recipe).
# Called by the Maven build (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin has copied every AAR into target/aar-files.
#  0. each AAR is unzipped into target/aar/<groupId.artifactId-version>/;
#  1. the classes of each AAR (classes.jar, libs/*.jar) go into target/classes, which is on
#     kotlinc's, javac's and Surefire's class path;
#  2. Debian's aapt (v1) links the app's res/ with every AAR's res/ against framework-res.apk:
#     R.java for the app package and for every AAR package (--extra-packages) into
#     target/generated-sources/aapt, and the packaged resources into target/android/resources.ap_
#     (named by com/android/tools/test_config.properties for Robolectric).
# Arguments: basedir, build directory, application package [, minSdk [, targetSdk]].
set -euo pipefail
BASEDIR=${1:?basedir}
TARGET=${2:?build directory}
APP_PACKAGE=${3:?application package}
MIN_SDK=${4:-24}
TARGET_SDK=${5:-35}
AAR_FILES=$TARGET/aar-files
AAR_DIR=$TARGET/aar
CLASSES=$TARGET/classes
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/android
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-res.sh: needs Debian's aapt and framework-res.apk:" \
       "apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

mkdir -p "$CLASSES" "$GEN" "$OUT" "$AAR_DIR"
for aar in "$AAR_FILES"/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -d "$AAR_DIR/$name" ] || [ "$aar" -nt "$AAR_DIR/$name" ]; then
    rm -rf "$AAR_DIR/$name"
    unzip -qqo "$aar" -d "$AAR_DIR/$name"
    # aapt v1 fix-ups (AARs are built by aapt2): <id name=".."/> -> <item type="id" name=".."/>,
    # no format= on a redeclared android: attribute inside <declare-styleable>, and "@id/x"
    # -> "@+id/x" outside values/ (aapt v1 rejects a reference to an id declared later in the file).
    # android:lStar (API 31) is unknown to Debian's framework-res (API 29): core 1.9's styleable
    # keeps a field of the same name (ColorStateListItem_android_lStar) through a local attribute.
    find "$AAR_DIR/$name" -path '*/res/values*/*.xml' -exec perl -pi -e '
      s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
      s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
      if (/<attr\b[^>]*name="android:/) { s/\s+format="[^"]*"//g }' {} +
    find "$AAR_DIR/$name" -path '*/res/*/*.xml' ! -path '*/res/values*' \
      -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    touch "$AAR_DIR/$name"
  fi
done
res_args=(-S "$BASEDIR/src/main/res")
packages=()
while IFS= read -r manifest; do
  dir=${manifest%/AndroidManifest.xml}
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$CLASSES"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && packages+=("$pkg")
  fi
done < <(find "$AAR_DIR" -name AndroidManifest.xml | sort)

# aapt v1 needs <manifest package=...>; AGP-style manifests (namespace in the build file) have
# none, and often no <uses-sdk>: write target/android/AndroidManifest.xml with both added when
# missing, and ${applicationId} (which a host's manifest merge fills) set to the package. aapt
# links it into resources.ap_, and test_config.properties names it for Robolectric.
MANIFEST=$OUT/AndroidManifest.xml
APP_PACKAGE=$APP_PACKAGE MIN_SDK=$MIN_SDK TARGET_SDK=$TARGET_SDK perl -0pe '
  s{<manifest\b(?![^>]*\bpackage=)}{<manifest package="$ENV{APP_PACKAGE}"};
  s{\$\{applicationId\}}{$ENV{APP_PACKAGE}}g;
  (my $code = $_) =~ s{<!--.*?-->}{}gs;
  s{(<manifest\b[^>]*>)}{$1\n    <uses-sdk android:minSdkVersion="$ENV{MIN_SDK}" android:targetSdkVersion="$ENV{TARGET_SDK}" />}
    unless $code =~ /<uses-sdk\b/;
' "$BASEDIR/src/main/AndroidManifest.xml" > "$MANIFEST"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")

rm -rf "$GEN" && mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${assets[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
