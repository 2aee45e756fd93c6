#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources, run from ${project.basedir}).
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar/ into target/aar/<groupId.artifactId>/
#  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes, so kotlinc, javac and surefire see them
#  3. compiles src/main/res + every AAR's res/ with Debian's aapt against framework-res.apk (API 29) into
#     target/resources.ap_ (read by Robolectric) and R.java for the app and each AAR package (target/generated-sources/r)
set -euo pipefail
TARGET=$(realpath -m "${1:-target}")
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
AAR_DIR="$TARGET/aar"
GEN="$TARGET/generated-sources/r"
CLASSES="$TARGET/classes"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$CLASSES" "$GEN"
res_args=()
if [ -d src/main/res ]; then res_args+=(-S src/main/res); fi
packages=()
for aar in "$AAR_DIR"/*.aar; do
  [ -e "$aar" ] || continue
  dir="${aar%.aar}"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -d "$dir/res" ]; then
      # aapt (v1) does not know aapt2's short form <id name="x"/>: rewrite it to <item type="id" name="x"/>
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      # android:lStar is API 31; Debian's framework-res.apk is API 29, so aapt rejects it. Drop it from the
      # styleable; the R field that androidx.core's code reads is re-added after aapt (see the end).
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    fi
    touch "$dir"
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$CLASSES" && jar xf "$j"); fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # a package whose R.java is hand-written in src/main/java keeps that R (and its numeric ids)
    if [ -n "$pkg" ] && [ ! -f "src/main/java/${pkg//.//}/R.java" ]; then packages+=("$pkg"); fi
  fi
done
# classes.jar files carry META-INF/MANIFEST.MF etc.; keep target/classes clean of them
rm -f "$CLASSES/META-INF/MANIFEST.MF"

extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi

rm -rf "$GEN"; mkdir -p "$GEN"
echo "aapt package: app res + ${#packages[@]} AAR res dirs"
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_" \
  "${extra[@]}"

# androidx.core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar when SDK_INT >= 31 (Robolectric sdk=35).
# Alias it to the library's own lStar index so the field exists (it then honours app:lStar only).
find "$GEN" -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
