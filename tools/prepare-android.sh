#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copy-dependencies
# (includeTypes=aar, useSubDirectoryPerScope) put the AARs in target/aars/{compile,runtime,test}/.
# - unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes),
#   which Maven already has on the kotlinc/javac/surefire class paths;
# - merges library manifests into the app manifest (minimal merge, python3);
# - compiles app + all AAR resources with aapt1 into target/resources.ap_ and generates R.java for the
#   app and every library package (--extra-packages) into target/generated-sources/aapt;
# - writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
GEN=$T/generated-sources/aapt; RES=$T/aapt-res
rm -rf "$GEN" "$RES"; mkdir -p "$GEN" "$RES" "$T/classes" "$T/test-classes/com/android/tools"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
sargs=(); [ -d "$B/src/main/res" ] && sargs=(-S "$B/src/main/res"); pkgs=(); libmanifests=()
for scope in compile runtime test; do
  [ -d "$T/aars/$scope" ] || continue
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aars/x/$n/
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
    libmanifests+=("$d/AndroidManifest.xml")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt1 fix-ups: it links against the API-29 framework-res.apk, so drop attrs that need newer SDKs
      # (android:lStar, API 31); and it does not know the <id name=".."/> shorthand of aapt2.
      cp -r "$d/res" "$RES/$n"
      { grep -rlE 'android:lStar|<id ' "$RES/$n" || true; } | xargs -r sed -i -E '/android:lStar/d; s#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      sargs+=(-S "$RES/$n")
    fi
  done
done
rm -f "$T"/classes/module-info.class "$T"/test-classes/module-info.class
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vxF "$APP_PKG" | sort -u | paste -sd: -)
# Minimal manifest merge (aapt1 has none): library <application> children (InitializationProvider + its
# meta-data, ui-test-manifest's ComponentActivity, ...) and <permission>/<uses-permission> go into the app manifest.
mkdir -p "$T/merged"; MANIFEST=$T/merged/AndroidManifest.xml
python3 - "$B/src/main/AndroidManifest.xml" "$MANIFEST" "${libmanifests[@]}" <<'PY'
import sys, xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'; TOOLS = '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1]); ET.register_namespace('tools', TOOLS[1:-1])
tree = ET.parse(sys.argv[1]); root = tree.getroot(); pkg = root.get('package')
app = root.find('application')
if app is None: app = ET.SubElement(root, 'application')
def clean(e):
    for k in list(e.attrib):
        if k.startswith(TOOLS): del e.attrib[k]
        else: e.set(k, e.get(k).replace('${applicationId}', pkg))
    for c in e: clean(c)
    return e
key = lambda e: (e.tag, e.get(A + 'name'))
have = {key(c): c for c in app}
perms = {key(p) for p in root if p.tag in ('permission', 'uses-permission')}
for lib in sys.argv[3:]:
    lr = ET.parse(lib).getroot()
    for p in lr:
        if p.tag in ('permission', 'uses-permission') and key(clean(p)) not in perms:
            perms.add(key(p)); root.insert(list(root).index(app), p)
    la = lr.find('application')
    for c in (la if la is not None else []):
        c = clean(c)
        if key(c) in have:   # e.g. androidx.startup.InitializationProvider declared by several libraries
            old = have[key(c)]; sub = {key(x) for x in old}
            for x in c:
                if key(x) not in sub: old.append(x)
        else:
            app.append(c); have[key(c)] = c
tree.write(sys.argv[2], xml_declaration=True, encoding='utf-8')
PY
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FW" \
  "${sargs[@]}" "${assets[@]}" --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar (dropped above): alias it to the lStar slot
for f in $(grep -rl 'int ColorStateListItem_lStar = ' "$GEN"); do
  sed -i -E 's/(public static final int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' "$f"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "prepare-android: $(echo "$extra" | tr ':' '\n' | wc -l) library R packages, resources.ap_ $(stat -c %s "$T/resources.ap_") bytes"
