#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res for aapt)
# and makes the R classes and the resource package with Debian's aapt.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=""
PKGS="com.zalvomex.exo2player:com.zalvomex.insidechat"
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d $T/classes -x 'META-INF/*'; fi
    for j in "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qqo "$j" -d $T/classes -x 'META-INF/*'; fi
    done
    # attributes of Android 12 that Debian's framework-res (Android 10) lacks
    grep -rl 'android:lStar' "$d/res" 2>/dev/null | xargs -r sed -i '/android:lStar/d'
    # the <id/> tag that Debian's aapt does not read
    grep -rl '<id name=' "$d/res" 2>/dev/null | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES="$RES -S $d/res"; fi
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
PKGS=$(echo "$PKGS" | tr ":" "\n" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
