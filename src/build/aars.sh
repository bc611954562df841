#!/usr/bin/env bash
# Puts the androidx aars that Maven copied to target/aar on the classpath and builds the app's
# resource apk and the libraries' R classes with Debian's aapt (shared/android-build.md, traps 2, 3).
set -euo pipefail
target=$1
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/"$scope"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  done
done

res=() packages=()
for dir in "$target"/aar/main/*/; do
  [ -d "$dir/res" ] || continue
  # Debian's aapt knows framework API 29: no <id/> shorthand, no android:lStar.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$2" \
  -F "$target/resources.ap_" -J "$target/generated-sources/r"
