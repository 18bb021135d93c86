#!/bin/bash
# Lays Debian's Android build tools (packages aapt, zipalign, apksigner) into <root>/tool under the
# names the protect client looks for, and the stand-in local engine stubs/Main.py into <bin>
# (default <root>/ProtectBin, the folder of NHPProtect-exe.jar).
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
