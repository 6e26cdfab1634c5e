#!/usr/bin/env bash
# Prepares the Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# the sources, the AARs' classes on the classpath,
# their resources rewritten for Debian's aapt, and R plus the binary resources APK made by aapt.
set -euo pipefail
A=target/android
PKG=app.sbox.leanback.catchontv
rm -rf "$A/src" "$A/r" "$A/x"
mkdir -p "$A/src" "$A/r" "$A/x" target/classes target/test-classes

# sources: src/main/java and stubs/main
cp -rp src/main/java/. "$A/src/"
[ -d stubs/main ] && cp -rp stubs/main/. "$A/src/"

# AARs: classes.jar unpacked onto the classpath (test-scope AARs onto the test classpath), resources kept
pkgs=()
res=()
for aar in "$A"/aar/main/*.aar "$A"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  out=target/classes
  case "$aar" in */aar/test/*) out=target/test-classes ;; esac
  d="$A/x/$name"
  mkdir -p "$d"
  unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  case "$aar" in */aar/test/*) continue ;; esac
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # what aapt v1 refuses: <id> elements, formats on android: attrs in styleables, "@id/" in layouts
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
      's#<id\s+name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<id\s+name="([^"]*)"\s*>[^<]*</id>#<item type="id" name="$1"/>#g; s#<attr\s+format="[^"]*"\s+name="(android:[^"]*)"#<attr name="$1"#g; s#<attr\s+name="(android:[^"]*)"\s+format="[^"]*"#<attr name="$1"#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done

sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$A/r" -M "$A/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$A/resources.ap_"
