#!/usr/bin/env bash
# Resource step of the build (Maven calls it in generate-sources with the build directory):
# puts each aar's classes on the classpath, compiles the app's res and assets together with
# every library's res into R classes and resources.ap_ with Debian's aapt, and writes
# Robolectric's test_config.properties.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/lib-res"

packages=()
res_args=(-S "$root/src/main/res")
for file in "$out"/aars/*.aar; do
    name=$(basename "$file" .aar) aar="$out/aars/$name"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt (not aapt2) only knows <item type="id" .../> for ids declared in values.
        rm -rf "$out/lib-res/$name" && cp -r "$aar/res" "$out/lib-res/$name"
        find "$out/lib-res/$name" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$out/lib-res/$name")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

# android:lStar (API 31) is missing from the API 29 framework that Debian ships: a supplement declares it.
supplement="$out/supplement"
mkdir -p "$supplement/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$supplement/AndroidManifest.xml"
cat > "$supplement/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$supplement/AndroidManifest.xml" -S "$supplement/res" -I "$framework" -F "$supplement.apk"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.garbemex\.ina$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$root/src/main/assets" -I "$framework" -I "$supplement.apk" \
    -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_" 2>&1 \
    | grep -v 'is beyond type entryCount' || true
[ -f "$out/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.garbemex.ina
PROPS
