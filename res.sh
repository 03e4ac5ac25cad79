#!/bin/sh
# Run by Maven (generate-sources): puts each AAR's classes in target/classes, compiles the
# app's and the AARs' resources with Debian's aapt into target/resources.ap_, compiles the AARs'
# R classes, and writes the test_config.properties through which Robolectric finds the resources.
set -e
T=$PWD/target
rm -rf "$T/r"; mkdir -p "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
res=""; pkgs=""
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qqo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" >/dev/null 2>&1 || true
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] || continue
  # aapt 10 knows <item type="id"/> but not <id/>
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# R.java keeps its ids: a public.xml pins each of its entries whose resource exists (aapt wants
# the view ids declared before it pins them).
rm -rf "$T/res"; cp -r src/main/res "$T/res"
{ echo "<resources>"
  sed -n 's/.*class \([a-z]*\) {.*/\1/p; s/.*int \([A-Za-z0-9_]*\) = \(0x[0-9a-f]*\);.*/\1 \2/p' src/main/java/com/quatalin/catgirl/R.java |
  while read -r n v; do
    [ -n "$v" ] || { t=$n; continue; }
    r=$n; [ "$t" = style ] && r=$(echo "$n" | tr _ .)
    if [ "$t" = id ]; then grep -rq "@+id/$n\"" src/main/res/layout || continue; echo "<item type=\"id\" name=\"$n\"/>"
    elif ! ls src/main/res/"$t"/"$n".* >/dev/null 2>&1 && ! grep -q "name=\"$r\"" src/main/res/values/values.xml; then continue; fi
    echo "<public type=\"$t\" name=\"$r\" id=\"$v\"/>"
  done
  echo "</resources>"; } > "$T/res/values/public.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S "$T/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" --extra-packages "${pkgs#:}" \
  -F "$T/resources.ap_"
rm "$T/r/com/quatalin/catgirl/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.quatalin.catgirl
EOF
