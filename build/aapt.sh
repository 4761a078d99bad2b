#!/bin/sh
# Makes target/resources.ap_ from src/main/res and src/main/assets with aapt. Every resource that
# res/ holds is pinned to its number in com/lorrazo/ui/R.java: a first pass lists what res/ defines,
# then public.xml (with ids.xml for the view ids) is written from R.java for just those.
# $1: the local Maven repository (for androidx.test monitor's classes.jar).
set -e
FW=/usr/share/android-framework-res/framework-res.apk
R=src/main/java/com/lorrazo/ui/R.java
T=target/aapt-res
rm -rf $T && mkdir -p $T/values target/generated-test-config/com/android/tools target/monitor-aar
cp -r src/main/res/. $T/
# every view id of R.java is declared (ids are not files)
awk '/class id /{f=1;next} /^    }/{f=0} f && /int .*0x7f/{sub(/=.*/,"");sub(/.* /,"");print "  <item type=\"id\" name=\""$0"\"/>"}' $R \
  | { echo '<resources>'; cat; echo '</resources>'; } > $T/values/zz_ids.xml
aapt package -f -M src/main/AndroidManifest.xml -S $T -A src/main/assets -I $FW -F target/pass1.ap_
aapt dump resources target/pass1.ap_ | sed -n 's/.*spec resource 0x[0-9a-f]* [^:]*:\([a-z]*\)\/\([A-Za-z0-9_.]*\):.*/\1 \2/p' | sort -u > target/shipped.txt
awk 'NR==FNR{have[$1" "$2]=1;next}
  /public static final class /{t=$5;next}
  /int .*0x7f/{n=$0;sub(/ *=.*/,"",n);sub(/.* /,"",n);v=$0;sub(/.*= */,"",v);sub(/;.*/,"",v);
    if (have[t" "n]) print "  <public type=\""t"\" name=\""n"\" id=\""v"\"/>"}' target/shipped.txt $R \
  | { echo '<resources>'; cat; echo '</resources>'; } > $T/values/zz_public.xml
aapt package -f -M src/main/AndroidManifest.xml -S $T -A src/main/assets -I $FW -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/generated-test-config/com/android/tools/test_config.properties
cd target/monitor-aar && jar xf "$1/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" classes.jar
