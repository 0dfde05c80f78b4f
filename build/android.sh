#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AAR and apklib libraries (Maven puts none on a
# class path), then makes R and the resources apk with aapt for the app and each library package.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aars/unpacked
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/android" \
	"$target/generated-sources/apklib" "$target/android"

unjar() { # jar dir: skip jars that hold only META-INF
	if [ -n "$(unzip -Z1 "$1" | grep -v '^META-INF/')" ]; then unzip -qo "$1" -x 'META-INF/*' -d "$2" 2> >(grep -v '^caution: excluded' >&2); fi
}

resdirs=()
packages=()
for lib in "$target"/aars/main/*.aar "$target"/aars/main/*.apklib; do
	name=$(basename "$lib")
	dir=$work/${name%.*}
	unzip -qo "$lib" -d "$dir"
	if [[ $lib == *.apklib ]]; then
		cp -r "$dir"/src/. "$target/generated-sources/apklib/"
		# LinearLayout made this method public after the library was written
		find "$target/generated-sources/apklib" -name IcsLinearLayout.java \
			-exec sed -i 's/private boolean hasDividerBeforeChildAt/public boolean hasDividerBeforeChildAt/' {} +
	else
		[ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$target/classes"
		for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$target/classes"; done
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		resdirs+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
# AARs that only the tests use (Robolectric's androidx.test parts)
for lib in "$target"/aars/all/*.aar; do
	[ -f "$target/aars/main/$(basename "$lib")" ] && continue
	dir=$work/test-$(basename "${lib%.*}")
	unzip -qo "$lib" -d "$dir"
	[ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/android" -F "$target/android/resources.apk" \
	${extra:+--extra-packages "$extra"}
# the app keeps its own Manifest class, with the permissions that its manifest declares, in src
rm -f "$target/generated-sources/android/com/fendaza/watchassistant/Manifest.java"
