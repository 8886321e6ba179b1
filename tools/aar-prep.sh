#!/usr/bin/env bash
# aar-prep.sh - called by exec-maven-plugin in generate-sources (see pom.xml).
# Turns the AARs that Maven resolved into things plain Maven can use:
#   * classes.jar (+ libs/*.jar) of compile/runtime AARs -> unpacked into target/classes
#   * classes.jar of test-only AARs (androidx.test:monitor, ...) -> target/test-classes
#   * res/ of every compile/runtime AAR + src/main/res -> linked by Debian's aapt into
#     target/android/resources.ap_ and R.java (app package + one R per library package)
#   * com/android/tools/test_config.properties for Robolectric (binary resources)
# Inputs (written by maven-dependency-plugin:build-classpath in initialize):
#   $OUT/main-aars.txt  AAR files of scope compile+runtime, ':'-separated
#   $OUT/all-aars.txt   AAR files of every scope (test included), ':'-separated
set -euo pipefail

OUT=$1            # target/android
CLASSES=$2        # target/classes
TEST_CLASSES=$3   # target/test-classes
MANIFEST=$4       # src/main/AndroidManifest.xml
RES=$5            # src/main/res
ASSETS=$6         # src/main/assets (may be absent)
FRAMEWORK=$7      # /usr/share/android-framework-res/framework-res.apk

AAPT=${AAPT:-aapt}
if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
  echo "aar-prep: need Debian's aapt and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

rm -rf "$OUT/exploded" "$OUT/gen" "$OUT/test-resources" "$OUT/resources.ap_"
mkdir -p "$OUT/exploded" "$OUT/gen" "$OUT/test-resources/com/android/tools" "$CLASSES" "$TEST_CLASSES"

split() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }   # the file has no final newline

explode() {           # $1 = aar file -> prints its exploded dir
  local aar=$1 d
  d="$OUT/exploded/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  echo "$d"
}

unpack_classes() {    # $1 = exploded dir, $2 = destination class dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$2" -x 'META-INF/*' 'module-info.class' '*/module-info.class' 2>/dev/null || [ $? -eq 11 ]
  done
}

# AARs are built by aapt2; Debian's aapt (v1) rejects two of aapt2's spellings:
#   <id name="x"/>                              -> <item type="id" name="x"/>
#   <attr name="android:foo" format="dimension"/> inside a declare-styleable -> drop the format
# and aapt2 accepts a forward reference "@id/x" to an id that a later view declares:
#   "@id/x" in layouts, menus, xml ... (not values)  -> "@+id/x"
fix_for_aapt1() {
  find "$1" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    s{(<attr\b[^>]*?\bname="android:[^"]+"[^>]*>)}{ my $t = $1; $t =~ s/\s+format="[^"]*"//; $t }ge;'
}

declare -A MAIN=()
LIB_MANIFESTS=()
RES_ARGS=()
PKGS=()
while IFS= read -r aar; do
  MAIN[$aar]=1
  d=$(explode "$aar")
  unpack_classes "$d" "$CLASSES"
  [ -f "$d/AndroidManifest.xml" ] && LIB_MANIFESTS+=("$d/AndroidManifest.xml")
  has_res=0
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    fix_for_aapt1 "$d/res"
    RES_ARGS+=(-S "$d/res"); has_res=1
  fi
  # a library needs its own R class if it has resources or refers to some (R.txt not empty)
  if [ $has_res = 1 ] || [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done < <(split "$OUT/main-aars.txt")

while IFS= read -r aar; do
  [ -n "${MAIN[$aar]:-}" ] && continue
  d=$(explode "$aar")
  unpack_classes "$d" "$TEST_CLASSES"
done < <(split "$OUT/all-aars.txt")

APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
# libraries' providers, meta-data, permissions ... -> target/android/AndroidManifest.xml
perl "$(dirname "$0")/merge-manifest.pl" "$MANIFEST" "$OUT/AndroidManifest.xml" "${LIB_MANIFESTS[@]}"
MANIFEST="$OUT/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

ASSET_ARGS=()
[ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")

# -S order = priority: the app's res first, then the libraries (dependents before dependencies)
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$RES" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$OUT/gen" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$OUT/resources.ap_"

cat > "$OUT/test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(readlink -f "$MANIFEST")
android_resource_apk=$(readlink -f "$OUT/resources.ap_")
android_custom_package=$APP_PKG
PROPS
echo "aar-prep: $(printf '%s\n' "${MAIN[@]+"${!MAIN[@]}"}" | wc -l) AARs, $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R classes, apk $(stat -c %s "$OUT/resources.ap_") bytes"
