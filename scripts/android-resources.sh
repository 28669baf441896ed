#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aar-files, puts their classes on the class path (<target>/classes),
# and runs Debian's aapt over src/main/res and the AARs' res: the R classes of the app and of every extra package
# (<target>/generated-sources/r), the resource apk (<target>/resources.ap_) and Robolectric's test_config.properties.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
APP=de.lorvanix.hoerzu
OWN=de.lorvanix.base:de.evlator.gong.base:de.evlator.ads.base:de.evlator.ads.google:de.evlator.ads.taboola:de.evlator.libPayment.googlePlay
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aars" "$T/classes"
stamp="$T/aars/.stamp"
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar-files" -newer "$stamp" -name '*.aar')" ]; then
  rm -rf "$T/aars"; mkdir -p "$T/aars"
  for f in "$T"/aar-files/*.aar; do
    d="$T/aars/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'; done
    if [ -d "$d/res" ]; then
      # aapt 1 takes no <id name=…/>, no format on android: attrs and no forward @id references
      find "$d/res" -path "$d/res/values*" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' \
        -e 's#(<attr[^>]*) format="[^"]*"([^>]*name="android:[^"]*")#\1\2#g' {} +
      find "$d/res" -name '*.xml' ! -path "$d/res/values*" -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  done
  touch "$stamp"
fi
res=(-S "$B/src/main/res"); pkgs=$OWN
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs="$pkgs:$p"
done
R="$T/generated-sources/r"; rm -rf "$R"; mkdir -p "$R"
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$pkgs" -J "$R" -F "$T/resources.ap_"
# One table serves every package: the extra packages' R classes extend the app's (115 MB of sources down to a few)
app="$R/${APP//.//}/R.java"
sed -i -E 's/public static final class ([a-z_]+) \{/public static class \1 {/' "$app"
types=$(sed -n -E 's/^    public static class ([a-z_]+) \{/\1/p' "$app")
for f in $(find "$R" -name R.java ! -path "$app"); do
  pkg=$(sed -n 's/^package \(.*\);/\1/p' "$f")
  { echo "package $pkg;"; echo "public final class R {"
    for t in $types; do echo "    public static class $t extends $APP.R.$t {}"; done
    echo "}"; } > "$f"
done
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=$APP
PROPS
