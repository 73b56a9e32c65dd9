#!/bin/bash
# Run by Maven before compiling. Maven puts no AAR on a class path: the classes of those it copied to
# target/dependency go to target/classes. Debian's aapt compiles the app's, Capacitor's and the AARs'
# resources into one table and writes the library R classes.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=
for aar in target/dependency/*.aar; do
    lib=${aar%.aar}
    rm -rf "$lib" && unzip -qo "$aar" -d "$lib"
    [ -f "$lib/classes.jar" ] && unzip -qo "$lib/classes.jar" -d target/classes
    [ -d "$lib/res" ] && res+=(-S "$lib/res")
    [ -s "$lib/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml")
    # aapt 1 with the API 29 framework takes neither <id name=…/> nor android:lStar (API 31); a local
    # attr keeps the R.styleable field that androidx.core reads.
    [ -f "$lib/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/' \
        -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' "$lib/res/values/values.xml"
done
mkdir -p target/r
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
    -m -J target/r --custom-package com.getcapacitor.android --extra-packages "${packages#:}" -F target/app.ap_
