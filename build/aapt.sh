#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, compiles src/main/res with their resources by
# Debian's aapt 1 into target/resources.ap_ (ids pinned to the committed com/tq/R.java), and writes
# the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/r1 $T/public-res $T/generated-sources/r
mkdir -p $T/aar-x $T/r1 $T/public-res/values $T/generated-sources/r $T/classes $T/test-classes $T/test-config

res=() pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar-x/$name
  unzip -q -o "$aar" -d "$d"
  case $name in
    monitor-*|espresso-*) out=$T/test-classes ;;   # androidx.test, brought by Robolectric
    *) out=$T/classes ;;
  esac
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$out" -x "META-INF/*" 2>/dev/null || true
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  case $name in
    lifecycle-runtime-*|lifecycle-viewmodel-*|savedstate-*) continue ;;   # <id name=…/> that aapt 1 refuses
  esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
done

common=(package -f -M src/main/AndroidManifest.xml --auto-add-overlay -I "$FW" -S src/main/res)
aapt "${common[@]}" "${res[@]}" -m -J $T/r1 --output-text-symbols $T/r1 >/dev/null

{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk 'FNR==NR { if ($1=="int") have[$2"/"$3]=1; next }
       /static final class/ { t=$5 }
       /static final int / && t!="attr" && t!="styleable" { n=$5; v=$7; sub(/;/,"",v)
         if (have[t"/"n]) { print "  <public type=\""t"\" name=\""n"\" id=\""v"\"/>"
                            if (t=="id") print "  <item type=\"id\" name=\""n"\"/>" } }' \
    $T/r1/R.txt src/main/java/com/tq/R.java
  echo '</resources>'
} > $T/public-res/values/public.xml

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.tq$' | sort -u | paste -sd:)
aapt "${common[@]}" -S $T/public-res "${res[@]}" -A src/main/assets \
  -m -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_ >/dev/null
rm -f $T/generated-sources/r/com/tq/R.java $T/generated-sources/r/androidx/lifecycle/viewmodel/ktx/R.java

mkdir -p $T/test-config/com/android/tools
cat > $T/test-config/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.tq
EOF
