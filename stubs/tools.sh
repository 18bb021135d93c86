#!/bin/bash
# Lays Debian's Android build tools (packages aapt, zipalign, apksigner) into <root>/tool under the
# names the protect client looks for, and the stand-in local engine stubs/Main.py into <bin>
# (default <root>/ProtectBin, the folder of NHPProtect-exe.jar). It also builds the stand-in HarmonyOS
# signing tool stubs/hapsign/HapSignTool.java into <root>/tool/hapsigntoolv2.jar and links this
# machine's java as the DevEco Studio JDK <root>/deveco/tools/openjdk/bin/java, which
# Util.Hapsign finds with DevEco_Studio=<root>/deveco/sdk.
# Usage: stubs/tools.sh <root> [<bin>]
set -e
root=$1
bin=${2:-$root/ProtectBin}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$root/tool" "$bin"
ln -sf /usr/bin/aapt "$root/tool/aapt_linux"
ln -sf /usr/bin/zipalign "$root/tool/zipalign_linux_64"
ln -sf /usr/bin/zipalign "$root/tool/zipalign_linux"
ln -sf /usr/share/java/apksigner.jar "$root/tool/apksignerNew.jar"
cp "$here/Main.py" "$bin/Main.py"
mkdir -p "$root/deveco/tools/openjdk/bin"
ln -sf "$(command -v java)" "$root/deveco/tools/openjdk/bin/java"
if [ ! "$root/tool/hapsigntoolv2.jar" -nt "$here/hapsign/HapSignTool.java" ]; then
    classes=$(mktemp -d)
    javac -d "$classes" "$here/hapsign/HapSignTool.java"
    jar --create --file "$root/tool/hapsigntoolv2.jar" --main-class HapSignTool -C "$classes" .
    rm -rf "$classes"
fi
