#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources, cwd = project basedir), right after
# dependency:list wrote every AAR of the dependency graph (scope + absolute path) to target/aars.txt.
#  1. unpack each AAR to target/aar/<name>/; its classes.jar (+ libs/*.jar) go into target/classes
#     (test-scope AARs: target/test-classes) - those folders are on javac's and surefire's classpath
#  2. one aapt run over app res + all AAR res -> R.java for the app and for every AAR package
#     (target/generated-sources/r) + the binary resource apk Robolectric loads (target/app.ap_)
#  3. write Robolectric's build-system config com/android/tools/test_config.properties
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
CFG=$T/test-classes/com/android/tools/test_config.properties
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "missing $tool: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "missing $FW: apt-get install -y android-framework-res" >&2; exit 1; }

# up to date? (then R.java stays untouched and a second 'mvn test' recompiles nothing)
if [ -f "$T/app.ap_" ] && [ -f "$CFG" ] && cmp -s "$T/aars.txt" "$T/aar/aars.txt" &&
   [ -z "$(find pom.xml "$0" jetify src/main/AndroidManifest.xml src/main/res $(ls -d src/main/assets 2>/dev/null) -newer "$T/app.ap_" | head -1)" ]; then
  exit 0
fi

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$(dirname "$CFG")"
res=(); pkgs=(); assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)     # Robolectric reads assets from the apk too
while read -r scope aar; do                       # lines: group:artifact:aar:version:scope:/abs/path.aar
  d=$T/aar/$(basename "$aar" .aar)
  if [[ "$aar" == */com/yalantis/ucrop/* ]]; then   # built on the old support library: rewrite for androidx
    mvn -q -B -f jetify/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$T/jetify.cp" >/dev/null
    java -cp "$(cat "$T/jetify.cp")" jetify/Jetify.java "$aar" "$T/$(basename "$aar")"
    aar=$T/$(basename "$aar")
  fi
  unzip -qo "$aar" -d "$d"
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  [ "$scope" = test ] && continue                 # androidx.test:monitor etc.: classes only
  if [ -d "$d/res" ]; then
    # AAR values are written for aapt2; aapt v1 rejects two constructs in them:
    #  <id name="x"/>                        -> <item type="id" name="x"/>
    #  <attr format=".." name="android:x"/>  -> drop format (re-declaring a framework attr)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/name="android:/s# format="[^"]*"##' {} +
    res+=(-S "$d/res")
  fi
  # the library's code uses <its package>.R.*: generate it unless the AAR's R.txt is empty
  if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < <(awk -F: '/\.aar$/ {print $(NF-1), $NF}' "$T/aars.txt")

# framework-res.apk is API 29; androidx.core >= 1.7 declares android:lStar (API 31, id 0x01010647).
# A second -I: a tiny "android" package (-x: framework ids 0x01......) defining just that attr.
mkdir -p "$T/android-ext/res/values"
echo '<manifest package="android"/>' > "$T/android-ext/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/android-ext/res/values/attrs.xml"
aapt package -f -x -M "$T/android-ext/AndroidManifest.xml" -S "$T/android-ext/res" -F "$T/android-ext.apk"

# -S order = priority (app first, then AARs in dependency order); --auto-add-overlay lets later
# -S dirs add resources; -J: R.java, -F: resource apk (ids in both come from this one run)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -I "$T/android-ext.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/app.ap_" \
  2>&1 | { grep -v -e 'entry count inconsistent' -e '0x01010647' || true; }   # harmless ext-apk noise

cat > "$CFG" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS
cp "$T/aars.txt" "$T/aar/aars.txt"
