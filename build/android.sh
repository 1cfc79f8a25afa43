#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin from the project's root).
#   android.sh tools                   installs aapt v1, Debian's framework-res.apk and unzip when missing
#   android.sh resources <android-all> unpacks the AARs, builds the framework stub, runs aapt (R and
#                                      target/resources.ap_), writes the AARs' own R classes and
#                                      Robolectric's test_config.properties
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST_PACKAGE=com.belsatro.studio.android
EXTRA_PACKAGES=com.belsatro.sdk:com.belsatro.studio

tools() {
  if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ] || ! command -v unzip >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
  fi
}

# aapt v1 can't read some aapt2-only syntax; rewrite it in a copy (no R symbol changes).
rewrite_res() {
  local dir=$1
  find "$dir" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
    s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
    s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g;
    s#(<attr name="android:[^"]+")\s+format="[^"]*"#$1#g;
    s#<attr format="[^"]*" (name="android:[^"]+")#<attr $1#g;
    s#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="$1" type="dimen">$2</item>#g;'
  find "$dir" -name '*.xml' -path '*/layout*' -print0 | xargs -0 -r perl -pi -e 's#"\@id/#"\@+id/#g'
  # Material's <macro> elements: inline each @macro/name and drop the definitions.
  if grep -rqs '<macro ' "$dir"; then
    grep -rhos '<macro name="[^"]*">[^<]*</macro>' "$dir" | perl -ne 'print "$1\t$2\n" if /<macro name="([^"]*)">([^<]*)<\/macro>/' > "$T/macros.tsv"
    find "$dir" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      BEGIN { local $/ = "\n"; open my $f, "<", "'"$T"'/macros.tsv"; while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
      s#\s*<macro name="[^"]*">[^<]*</macro>##g;
      1 while s#\@macro/([A-Za-z0-9_.]+)#$m{$1}#g;'
  fi
}

# Framework resources newer than Debian's API 29 framework-res.apk, as a stub package with the real ids.
framework_stub() {
  local all=$1 dir=$T/framework-stub
  [ -f $T/android-framework-stub.apk ] && return
  rm -rf $dir && mkdir -p $dir/res/values
  aapt dump resources $FRAMEWORK 2>/dev/null | perl -ne 'print "$1 $2\n" if /resource 0x[0-9a-f]+ android:(\w+)\/(\S+?):/' | sort -u > $dir/have.txt
  for type in attr id string dimen color array drawable bool integer; do
    javap -constants -cp "$all" "android.R\$$type" 2>/dev/null \
      | perl -ne 'print "'$type' $1 $2\n" if /static final int (\w+) = (-?\d+);/'
  done | sort -u > $dir/sdk.txt
  awk 'NR==FNR { have[$1" "$2]=1; next } !(($1" "$2) in have)' $dir/have.txt $dir/sdk.txt > $dir/missing.txt
  {
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    awk '{ printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2, $3 }' $dir/missing.txt
    echo '</resources>'
  } > $dir/res/values/public.xml
  {
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    awk '{
      if ($1 == "attr") printf "<attr name=\"%s\"/>\n", $2;
      else if ($1 == "id") printf "<item type=\"id\" name=\"%s\"/>\n", $2;
      else if ($1 == "string") printf "<string name=\"%s\">%s</string>\n", $2, $2;
      else if ($1 == "dimen") printf "<dimen name=\"%s\">0dp</dimen>\n", $2;
      else if ($1 == "color" || $1 == "drawable") printf "<%s name=\"%s\">#ff000000</%s>\n", $1, $2, $1;
      else if ($1 == "array") printf "<array name=\"%s\"><item>0</item></array>\n", $2;
      else if ($1 == "bool") printf "<bool name=\"%s\">false</bool>\n", $2;
      else if ($1 == "integer") printf "<integer name=\"%s\">0</integer>\n", $2;
    }' $dir/missing.txt
    echo '</resources>'
  } > $dir/res/values/values.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $dir/AndroidManifest.xml
  aapt package -f -x -M $dir/AndroidManifest.xml -S $dir/res -F $T/android-framework-stub.apk 2>&1 \
    | grep -v -e 'entry count inconsistent' -e 'Package not found for resource' -e '^ResourceType W' || true
}

# One R class per AAR package, holding that AAR's own symbols with the values of the merged app R.txt.
aar_r_classes() {
  local aar_dir pkg
  for aar_dir in $T/aar/*/; do
    [ -s "$aar_dir/R.txt" ] || continue
    pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$aar_dir/AndroidManifest.xml")
    case ":$MANIFEST_PACKAGE:$EXTRA_PACKAGES:" in *":$pkg:"*) continue;; esac
    mkdir -p "$T/generated-sources/r/${pkg//.//}"
    awk -v pkg="$pkg" '
      NR == FNR { key = $2 " " $3; $1 = $1; line[key] = $0; next }
      { key = $2 " " $3; if (key in line) { split(line[key], p, " "); v = line[key]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v);
          byType[$2] = byType[$2] "    public static " p[1] " " $3 " = " v ";\n" } }
      END { printf "/* Generated by build/android.sh from the AAR R.txt. */\npackage %s;\n\npublic final class R {\n", pkg;
        for (t in byType) printf "  public static final class %s {\n%s  }\n", t, byType[t]; print "}" }
    ' $T/R.txt "$aar_dir/R.txt" > "$T/generated-sources/r/${pkg//.//}/R.java"
  done
}

resources() {
  local all=$1 aar name i=0 res_args=() runtime test_only
  mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r $T/merged-assets
  rm -rf $T/aar/* $T/app-res $T/generated-sources/r/*
  runtime=$(tr ':' '\n' < $T/aar-runtime.txt)
  for aar in $runtime; do
    i=$((i + 1)); name=$(printf '%03d-%s' $i "$(basename "$aar" .aar)")
    unzip -qo "$aar" -d "$T/aar/$name"
    for jar in "$T/aar/$name/classes.jar" "$T/aar/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$T/aar/$name/res" ]; then rewrite_res "$T/aar/$name/res"; res_args+=(-S "$T/aar/$name/res"); fi
    [ -d "$T/aar/$name/assets" ] && cp -r "$T/aar/$name/assets/." $T/merged-assets/
  done
  # AARs that only the tests use (androidx.test): their classes go to the test class path.
  test_only=$(tr ':' '\n' < $T/aar-all.txt | grep -vxF -f <(echo "$runtime") || true)
  for aar in $test_only; do
    rm -rf $T/aar-test && mkdir -p $T/aar-test && unzip -qo "$aar" -d $T/aar-test
    unzip -qo $T/aar-test/classes.jar -d $T/test-classes
  done
  rm -rf $T/classes/module-info.class $T/classes/META-INF/versions $T/classes/META-INF/MANIFEST.MF $T/test-classes/module-info.class $T/test-classes/META-INF/versions
  cp -r src/main/res $T/app-res && rewrite_res $T/app-res
  [ -d src/main/assets ] && cp -r src/main/assets/. $T/merged-assets/
  framework_stub "$all"
  cp src/main/AndroidManifest.xml $T/AndroidManifest.xml
  rm -f $T/resources.ap_
  aapt package -f -m --auto-add-overlay --no-crunch -M $T/AndroidManifest.xml -S $T/app-res "${res_args[@]}" \
    -A $T/merged-assets -I $FRAMEWORK -I $T/android-framework-stub.apk -J $T/generated-sources/r \
    --extra-packages $EXTRA_PACKAGES --output-text-symbols $T -F $T/resources.ap_ 2>&1 \
    | grep -v -e 'entry count inconsistent' -e 'Package not found for resource' -e '^ResourceType W' || true
  [ -f $T/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }
  aar_r_classes
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$MANIFEST_PACKAGE
PROPS
}

"$@"
