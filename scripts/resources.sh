#!/bin/bash
set -euo pipefail
T=target X=target/aar-x S=target/stub
rm -rf $X $T/r-src $S
mkdir -p $X $T/classes $T/test-classes $T/r-src $S/res/values
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
    [ -f "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
echo '<manifest package="android"/>' > $S/AndroidManifest.xml
echo '<resources><attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/>
<attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $S/res/values/values.xml
aapt package -f -x -M $S/AndroidManifest.xml -S $S/res -F $S/stub.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $S/stub.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J $T/r-src -F $T/resources.ap_ 2>&1 \
  | { grep -v '^ResourceType W' || true; }
rm -f $T/r-src/com/zenreno/app/R.java
javac -nowarn -d $T/classes $(find $T/r-src -name '*.java')
