#!/bin/sh
# Builds the native stand-ins in this folder for this machine: build.sh <out dir> <java home>
set -e
out=$1
jni="-I$2/include -I$2/include/linux"
here=$(dirname "$0")
mkdir -p "$out"
# JNI libraries: lib<name>.so from <name>.c
for c in "$here"/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O1 $jni -o "$out/lib$name.so" "$c" $(sed -n 's|^// link: ||p' "$c")
done
# Executables the app runs as processes (packaged as lib<name>.so like a native library): exe/<name>.c
for c in "$here"/exe/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -O1 -o "$out/lib$name.so" "$c"
done
