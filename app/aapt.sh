#!/bin/sh
# Links the app's resources with those of its libraries: R.java for the app and for every library package
# that has resources, and the resource package (.ap_) that Robolectric loads.
# Usage: aapt.sh <project dir> <unpacked AARs dir> <output dir>
set -e
top=$1; aars=$2; out=$3
mkdir -p "$out/r" "$out/assets"
set --
packages=
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  set -- "$@" -S "$d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  packages=${packages:+$packages:}$p
done
[ -d "$top/src/main/assets" ] && assets=$top/src/main/assets || assets=$out/assets
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$out/r" -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "$@" -A "$assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -F "$out/app.ap_"
