#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to aar/ (run from deps/target): one jar of all
# library classes for the app, one of Robolectric's own AARs for the tests, the arguments that give aapt
# each library's resources and R package, and the android package that declares attr/lStar.
set -e
rm -rf classes test-classes lstar
mkdir -p classes test-classes lstar/res/values
packages=""
resources="-S node_modules/@capacitor/android/capacitor/src/main/res"
for f in aar/*.aar; do
  d=${f%.aar}
  rm -rf $d && mkdir $d && (cd $d && jar xf ../../$f)
  [ -f $d/res/values/values.xml ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' $d/res/values/values.xml
  [ -d $d/res ] && resources="$resources -S deps/target/$d/res"
  [ -s $d/R.txt ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
echo "$resources --extra-packages ${packages#:}" > aapt.args
for j in aar/*.jar aar/*/classes.jar aar/*/libs/*.jar; do
  case $j in aar/monitor-*|aar/espresso-*) out=test-classes ;; *) out=classes ;; esac
  (cd $out && jar xf ../$j)
done
rm -f classes/META-INF/MANIFEST.MF test-classes/META-INF/MANIFEST.MF
jar cf android.jar -C classes .
jar cf android-test.jar -C test-classes .
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/lstar.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk
