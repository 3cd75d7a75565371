#!/usr/bin/env bash
# Called by Maven in generate-sources. Unpacks each AAR that target/aars.txt lists, puts its classes
# on the class path (target/classes), packages src/main/res with every AAR's res through Debian's aapt
# into target/resources.apk, writes the libraries' R classes and tells Robolectric where all is.
set -euo pipefail
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
IFS=: read -ra aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes neither of two aapt2-only forms in values files, nor an @id/x that no layout
    # before it declares
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
# The app has no assets of its own; the tests' assets go in, for Robolectric reads assets from the apk
aapt package -f -m --auto-add-overlay "${res[@]}" -A src/test/assets \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  -F "$target/resources.apk" -J "$target/generated-sources/r" --extra-packages "$extra"
# com.prisavio.R stays the committed one, whose ids public.xml pins
rm "$target/generated-sources/r/com/prisavio/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.prisavio
EOF
