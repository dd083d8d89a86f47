#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for here, run by maven-antrun-plugin after
# maven-dependency-plugin has copied the AARs to target/aar: unpacks each AAR and puts its classes
# on the class path, makes R and the resource apk with aapt, builds the assets' database from
# src/main/sql, makes the server stand-in's key stores and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=com.solnotra.masjid
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    out=$t/classes
    case $(basename "$d") in androidx.test.*) out=$t/test-classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    rm -rf "$out/META-INF"
    if [ -d "$d/res" ] && [ "$out" = "$t/classes" ]; then
        res+=(-S "$d/res")
        pkgs=$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    fi
done

rm -rf "$t/assets" && cp -r src/main/assets "$t/assets" && mkdir -p "$t/assets/databases"
sqlite3 "$t/assets/databases/masjid.db" < src/main/sql/masjid.sql

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "${pkgs#com.solnotra.masjid:}"

if [ ! -f "$t/trust.p12" ]; then
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
        -ext SAN=dns:api.example,dns:masjid-server.example,dns:localhost -storetype PKCS12 \
        -keystore "$t/server.p12" -storepass changeit -keypass changeit
    keytool -exportcert -alias server -keystore "$t/server.p12" -storepass changeit -file "$t/server.cer"
    keytool -importcert -noprompt -alias server -file "$t/server.cer" -storetype PKCS12 \
        -keystore "$t/trust.p12" -storepass changeit
fi

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.solnotra.masjid
PROPS
