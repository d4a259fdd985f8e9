#!/usr/bin/env bash
# Android resource + AAR step, called by Maven (exec-maven-plugin, phase generate-sources):
#   bash build/android-res.sh BASEDIR BUILD_DIR CLASSES_DIR TEST_CLASSES_DIR
#
# 1. installs Debian's aapt + framework-res.apk when missing (apt-get; root or sudo)
# 2. unzips the AARs that maven-dependency-plugin copied to target/aar/{main,test}/*.aar
# 3. runs aapt once over the app's res/ and every AAR's res/, giving
#      target/android/resources.ap_        resources.arsc + binary manifest + res/ + assets/ (Robolectric reads it)
#      target/generated-sources/aapt/...   R.java for the app package AND for every AAR's package
# 4. unpacks each AAR's classes.jar into CLASSES_DIR (app AARs) or TEST_CLASSES_DIR (test-only AARs,
#    e.g. androidx.test:monitor that Robolectric needs), so javac and surefire see them.
set -euo pipefail

BASEDIR=${1:?basedir}
BUILDDIR=${2:?build dir}
CLASSES=${3:?classes dir}
TEST_CLASSES=${4:?test classes dir}

FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
RES="$BASEDIR/src/main/res"
ASSETS="$BASEDIR/src/main/assets"
AAR_MAIN="$BUILDDIR/aar/main"
AAR_TEST="$BUILDDIR/aar/test"
GEN="$BUILDDIR/generated-sources/aapt"
OUT="$BUILDDIR/android"

log() { echo "[android-res] $*" >&2; }

# --- 1. tools ---------------------------------------------------------------------------
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  log "installing Debian packages aapt android-framework-res"
  SUDO=""
  [ "$(id -u)" -eq 0 ] || SUDO="sudo"
  apt_log=$(mktemp)
  if ! { $SUDO apt-get update -q && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q aapt android-framework-res; } >"$apt_log" 2>&1; then
    cat "$apt_log" >&2
    log "apt-get failed: install aapt and android-framework-res (Debian) by hand"
    exit 1
  fi
  rm -f "$apt_log"
fi

extract() { # $1 = zip file, $2 = destination dir (a jar's META-INF/MANIFEST.MF is dropped)
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")
  fi
  rm -f "$2/META-INF/MANIFEST.MF"
}

# --- 2. AARs -> folders -----------------------------------------------------------------
unzip_aars() { # $1 = dir with *.aar; each is unzipped into a folder of the same name
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    local d="${f%.aar}"
    if [ ! -f "$d/.unzipped" ] || [ "$f" -nt "$d/.unzipped" ]; then
      rm -rf "$d"
      extract "$f" "$d"
      touch "$d/.unzipped"
    fi
  done
}
unzip_aars "$AAR_MAIN"
unzip_aars "$AAR_TEST"

# --- 3. aapt ----------------------------------------------------------------------------
# aapt: with several -S the FIRST one wins; --auto-add-overlay lets the later ones add new
# names. So: app res first, then the AARs' res.
RES_ARGS=(-S "$RES")
PKGS=()
for d in "$AAR_MAIN"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
EXTRA_PACKAGES=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

ASSET_ARGS=()
if [ -d "$ASSETS" ]; then ASSET_ARGS=(-A "$ASSETS"); fi

rm -rf "$OUT"
mkdir -p "$OUT/r"
aapt package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$MANIFEST" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$OUT/r" \
  --extra-packages "$EXTRA_PACKAGES" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# Copy R.java files only when their content changed, so an unchanged build does not
# recompile ~30 big R classes.
mkdir -p "$GEN"
(cd "$OUT/r" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$OUT/r/$f" "$GEN/$f"; then
    mkdir -p "$(dirname "$GEN/$f")"
    cp "$OUT/r/$f" "$GEN/$f"
  fi
done
(cd "$GEN" && find . -name R.java) | while read -r f; do
  [ -f "$OUT/r/$f" ] || rm -f "$GEN/$f"
done

# --- 4. classes.jar of every AAR ---------------------------------------------------------
unpack_classes() { # $1 = dir of unzipped AARs, $2 = destination (classes dir)
  for d in "$1"/*/; do
    d=${d%/}
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      stamp="$2/META-INF/aar/$(basename "$d")-$(basename "$jar").stamp"
      if [ ! -f "$stamp" ] || [ "$jar" -nt "$stamp" ]; then
        extract "$jar" "$2"
        mkdir -p "$(dirname "$stamp")" && touch "$stamp"
      fi
    done
  done
}
unpack_classes "$AAR_MAIN" "$CLASSES"
unpack_classes "$AAR_TEST" "$TEST_CLASSES"

log "resources.ap_ + R.java for the app and $(echo "$EXTRA_PACKAGES" | tr : "\n" | wc -l) AAR packages"
