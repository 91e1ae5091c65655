#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes.jar into the class folders) and links every
# res/ folder with the app's own through Debian's aapt, which writes R and the resources apk.
set -euo pipefail
base=$1 target=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=() packages=()
for scope in main test; do
  [ -d "$target/aar/$scope" ] || continue
  while IFS= read -r aar; do
    rel=${aar#"$target/aar/$scope/"}
    [ "$scope" = test ] && [ -e "$target/aar/main/$rel" ] && continue
    dir="$target/aar-x/${rel%.aar}"
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
      out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
      [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
      touch "$dir/.done"
    fi
    [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done < <(find "$target/aar/$scope" -name '*.aar' | sort)
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
