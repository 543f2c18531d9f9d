#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR's classes onto the class path (androidx.test:monitor's
# onto the tests'), then links the app's and the AARs' resources with aapt into R.java and resources.ap_.
set -e
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=''; packages=''
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename $aar .aar)
  unzip -qo $aar -d $dir
  case $dir in *monitor-*) out=target/test-classes ;; *) out=target/classes ;; esac
  for jar in $dir/classes.jar $dir/libs/*.jar; do
    if [ -f $jar ]; then unzip -qo $jar -d $out; fi
  done
  if [ $out = target/classes ]; then
    if [ -d $dir/res ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  --extra-packages ${packages#:} -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
