#!/usr/bin/env bash
# Makes what an Android build would: takes the AARs apart (their classes into target/classes, res/ for aapt),
# runs Debian's aapt to make R and the resource package that Robolectric reads, and makes the stand-in server's
# certificate. Called by the pom: android-res.sh <project dir> <target dir> <store password>
set -euo pipefail
base=$1 target=$2 storepass=$3
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: unpack each one; their classes (and libs/) go into target/classes, on the compile and test class paths
rm -rf "$aars/x"
mkdir -p "$aars/x" "$target/classes"
for aar in "$aars"/*.aar; do
    dir=$aars/x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
    done
done

# 2. Resources: aapt v1 rejects <id name=".."/> in values files
res_args=() packages=()
for dir in "$aars"/x/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "${MANIFEST:-$base/src/main/AndroidManifest.xml}" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# 3. Robolectric finds the resources through this file on the test class path
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.zalralix.ideait.galdatro
PROPS

# 4. The stand-in server's certificate, and the trust store the app's JVM is given
if [ ! -f "$target/stubs/trust.p12" ]; then
    mkdir -p "$target/stubs"
    rm -f "$target/stubs/server.p12"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext san=dns:localhost -storetype PKCS12 -keystore "$target/stubs/server.p12" \
        -storepass "$storepass" -keypass "$storepass"
    keytool -exportcert -rfc -alias server -keystore "$target/stubs/server.p12" -storepass "$storepass" \
        -file "$target/stubs/server.crt"
    keytool -importcert -noprompt -alias server -file "$target/stubs/server.crt" -storetype PKCS12 \
        -keystore "$target/stubs/trust.p12" -storepass "$storepass"
fi
