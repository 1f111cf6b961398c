#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Maven puts no AAR on a class path, so this unpacks the
# AndroidX AARs' classes into target/classes (test-only AARs into target/test-classes), makes the R
# classes and target/resources.ap_ with Debian's aapt, tells Robolectric where that table is, and makes
# the keystore of the carrier site stand-in (stubs/site) that the test JVM trusts.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/res-pins"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/res-pins/values" "$t/tmp"

runtime=$(tr ':' '\n' < "$t/aar-runtime.txt")
res=() pkgs=() n=0
# In dependency order (dependents first): for aapt the first -S wins, later ones are overlays.
for aar in $(tr ':' '\n' < "$t/aar-test.txt"); do
  n=$((n + 1)); d="$t/aar/$n"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  dest="$t/test-classes"
  grep -qxF "$aar" <<< "$runtime" && dest="$t/classes"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$dest" = "$t/classes" ] && [ -d "$d/res" ] || continue
  # aapt 1 knows no <id name="x"/> in values.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.cardview and androidx.recyclerview keep their R classes in src/main/java.
  case $pkg in androidx.cardview|androidx.recyclerview) ;; *) pkgs+=("$pkg") ;; esac
done

# Pins the ids those two R classes hold. aapt 1 wants type slot 0x01 empty, so every other type is
# pinned to a free slot too.
{
  echo '<resources>'
  awk '$4 == "class" { type = ($5 == "styleable") ? "" : $5 }
       type != "" && $4 == "int" { name = $5; if (type == "style") gsub(/_/, ".", name); sub(/;/, "", $7)
         printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, $7 }' \
    src/main/java/androidx/cardview/R.java src/main/java/androidx/recyclerview/R.java
  cat build/public-types.xml
  echo '</resources>'
} > "$t/res-pins/values/public.xml"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$t/res-pins" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"

[ -f "$t/site.p12" ] || keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=www.prirevex.it -ext SAN=dns:www.prirevex.it,dns:app-config.example \
  -keystore "$t/site.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in
# The same name under a key that the test JVM does not trust (SignInTest)
[ -f "$t/untrusted.p12" ] || keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=www.prirevex.it -ext SAN=dns:www.prirevex.it \
  -keystore "$t/untrusted.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in
