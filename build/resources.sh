#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aars, puts their
# classes on the class path (target/classes, or target/test-classes for the tests' own), rewrites
# the aapt2-era forms in their resources that Debian's aapt 1 refuses, then compiles the app's
# resources with theirs: the R classes into target/generated-sources/r and the resources apk that
# Robolectric loads (named in test_config.properties). It also makes the self-signed certificate
# for localhost that the stand-ins of stubs/ serve and the tests' JVM trusts.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aars/unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/assets"

res_args=()
packages=()
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$target/classes
  [ -f "$target/aars/main/$name.aar" ] || dest=$target/test-classes
  dir=$unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'; fi
  done
  if [ "$dest" = "$target/classes" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    # androidx.recyclerview keeps the R of src/main/java, whose ids res/values/public.xml pins
    [ "$package" = androidx.recyclerview ] || packages+=("$package")
  fi
done

# <id name="x"/>, a format on an android: attr of a styleable, and forward @id/ references
find "$unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
find "$unpacked" -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -J "$gen" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=fr.lordenix.spherecompagnon
EOF

stubs=$target/stubs
if [ ! -f "$stubs/truststore.p12" ]; then
  mkdir -p "$stubs"
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$stubs/keystore.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias localhost -keystore "$stubs/keystore.p12" -storepass changeit \
    -file "$stubs/localhost.cer"
  keytool -importcert -noprompt -alias localhost -file "$stubs/localhost.cer" \
    -storetype PKCS12 -keystore "$stubs/truststore.p12" -storepass changeit
fi
