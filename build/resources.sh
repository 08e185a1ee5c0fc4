#!/usr/bin/env bash
# Unpacks the aars onto the class folders, makes R and the resource apk with aapt, and makes what the
# web-server stand-in needs: the NFC plug-in apk, a self-signed certificate and a hosts file.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/www
res=(-S src/main/res) packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  dir=${aar%.aar}; out=$t/classes
  [[ $aar == $t/aar/test/* ]] && out=$t/test-classes
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'R.class' '*/R.class' '*/R$*.class' 'META-INF/*'
  done
  [ $out = $t/test-classes ] && continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $fw \
  -J $t/generated-sources/r -F $t/app.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.welbenor.bus.czbus
PROPS
aapt package -f -M stubs/nfc/AndroidManifest.xml -I $fw -F $t/www/nfc.apk
echo "127.0.0.1 transit-web.example" > $t/hosts
if [ ! -f $t/server.p12 ]; then
  keytool -genkeypair -keystore $t/server.p12 -storepass changeit -alias server -keyalg RSA \
    -dname CN=transit-web.example -ext SAN=dns:transit-web.example -validity 3650
  keytool -exportcert -keystore $t/server.p12 -storepass changeit -alias server -file $t/server.cer
  keytool -importcert -noprompt -keystore $t/truststore.p12 -storepass changeit -alias server -file $t/server.cer
fi
