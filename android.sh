#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root. It does what the Android Gradle plugin
# would: takes Capacitor's runtime from npm, puts the AARs' classes where javac and surefire see
# them, builds R for the app, Capacitor and every AAR with aapt2, and hands Robolectric the
# manifest and the resource APK.
set -euo pipefail
cd "$(dirname "$0")"
alvo=target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main

rm -rf "$alvo/aapt" "$alvo/generated-sources/r"
mkdir -p "$alvo/aapt" "$alvo/classes" "$alvo/test-classes/com/android/tools"
pacotes=com.getcapacitor.android
recursos=()
for aar in "$alvo"/aar/*.aar; do
  pasta="${aar%.aar}"
  rm -rf "$pasta" && unzip -q -o "$aar" -d "$pasta"
  for jar in "$pasta"/classes.jar "$pasta"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$alvo/classes"
  done
  pacote=$(grep -o 'package="[^"]*"' "$pasta/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pacotes="$pacotes:$pacote"
  if [ -d "$pasta/res" ] && [ -n "$(ls -A "$pasta/res")" ]; then
    aapt2 compile --dir "$pasta/res" -o "$alvo/aapt/$(basename "$pasta").zip"
    recursos+=(-R "$alvo/aapt/$(basename "$pasta").zip")
  fi
done
aapt2 compile --dir "$capacitor/res" -o "$alvo/aapt/capacitor.zip"
aapt2 compile --dir src/main/res -o "$alvo/aapt/app.zip"

# Debian's aapt2 predates the manifest's <queries> (API 30): it warns instead of failing on it.
aapt2 link -I "$alvo/android-all-14.jar" --manifest src/main/AndroidManifest.xml \
  "${recursos[@]}" -R "$alvo/aapt/capacitor.zip" -R "$alvo/aapt/app.zip" --auto-add-overlay \
  --warn-manifest-validation \
  --java "$alvo/generated-sources/r" --extra-packages "$pacotes" -A "$capacitor/assets" \
  -o "$alvo/res.ap_"

# For the tests: the update server's stand-in certificate, and an APK of another package.
rm -f "$alvo/atualizacoes.p12"
keytool -genkeypair -alias atualizacoes -keyalg EC -dname CN=atualizacoes.example \
  -ext SAN=dns:atualizacoes.example -validity 30 -storetype PKCS12 \
  -keystore "$alvo/atualizacoes.p12" -storepass atualizacoes 2>/dev/null
aapt2 link -I "$alvo/android-all-14.jar" --manifest src/test/outro/AndroidManifest.xml -o "$alvo/outro.ap_"

raiz=$(pwd)
cat > "$alvo/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_resource_apk=$raiz/$alvo/res.ap_
android_custom_package=br.com.pritetec.mobile
EOF
