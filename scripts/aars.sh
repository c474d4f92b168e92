#!/bin/bash
# Unpacks the support library's AARs (copied by maven-dependency-plugin into target/aars) and links
# their resources with src/main/res by Debian's aapt, making R and target/resources.ap_.
set -e
T=target
rm -rf $T/aars/x && mkdir -p $T/aars/x $T/classes $T/test-classes $T/generated-sources/r
RES=() PKGS=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
    d=$T/aars/x/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$(realpath "../../$scope/$(basename "$aar")")")
    [ -f "$d/classes.jar" ] && (cd $out && jar xf "$(realpath "../aars/x/$(basename "$d")/classes.jar")" && rm -rf META-INF)
    if [ $scope = main ]; then
      [ -d "$d/res" ] && RES+=(-S "$d/res")
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
ASSETS=(); [ -d stubs/assets ] && ASSETS=(-A stubs/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
