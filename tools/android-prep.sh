#!/bin/sh
# Run by Maven (generate-resources) from the project root; needs Debian's aapt, android-framework-res, unzip.
# 1. classes.jar of every AAR onto the class path  2. aapt: res (+ library res) -> target/app.ap_
# 3. R classes for the libraries  4. Robolectric's test_config.properties
set -eu
T=target; A=$T/aar
rm -rf $A/res $A/r; mkdir -p $A/res $A/r $T/classes $T/test-classes/com/android/tools
S=""; P=""
for dest in classes:main test-classes:test; do
  for aar in $A/${dest#*:}/*.aar; do
    unzip -qop "$aar" classes.jar > $A/c.jar && unzip -qo $A/c.jar -d $T/${dest%:*}
    # a library with resources: compile them in, and generate its R class (package from its manifest)
    if [ "${dest#*:}" = main ] && unzip -qop "$aar" R.txt | grep -q .; then
      n=$(basename "$aar" .aar); unzip -qo "$aar" 'res/*' -d $A/res/$n
      S="$S -S $A/res/$n/res"
      P="$P:$(unzip -qop "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')"
    fi
  done
done
# aapt (v1) knows neither aapt2's <id name=".."/> nor API 31's android:lStar (framework-res is API 29);
# a local attr named android_lStar keeps core's R.styleable.ColorStateListItem_android_lStar field
sed -i -e 's#<id name=#<item type="id" name=#' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' $A/res/*/res/values*/*.xml
aapt package -f --auto-add-overlay --non-constant-id -m -J $A/r --extra-packages "${P#:}" \
  -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
# the app's own R.java is committed: check aapt gave every id in it (res/values/public.xml pins them), then drop aapt's copy
ids() { sed -n 's/.* int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-f]*\).*/\1=\2/p' "$1" | sort; }
# (xml/file_paths is named there, but no job uses a FileProvider: it has no resource)
ids src/main/java/org/ralrivik/app/R.java | grep -v '^file_paths=' > $A/want; ids $A/r/org/ralrivik/app/R.java > $A/got
if comm -23 $A/want $A/got | grep .; then echo "R.java ids above differ from aapt's: fix res/values/public.xml"; exit 1; fi
rm $A/r/org/ralrivik/app/R.java
javac -nowarn -d $T/classes $(find $A/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=org.ralrivik.app
PROPS
