#!/usr/bin/env bash
# Lays a fresh copy of the stand-in IBM Systems Director install (stubs/director, stubs/crypto) at DIR and points
# /etc/ibm/director/twgserver/twgserver at it, as Director's own install does (needs root).
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 DIR" >&2; exit 2; }
stubs=$(cd "$(dirname "$0")" && pwd)
rm -rf "$1"
mkdir -p "$1"
dir=$(cd "$1" && pwd)
cp -R "$stubs/director/." "$dir"
classes=$(mktemp -d)
javac --release 8 -d "$classes" "$stubs/crypto/com/thinkdynamics/installation/InstallCryptoUtils.java"
mkdir -p "$dir/lib"
jar cf "$dir/lib/StandaloneCrypto.jar" -C "$classes" .
rm -rf "$classes"
mkdir -p /etc/ibm/director/twgserver
echo "USMI_ROOTDIR=$dir" > /etc/ibm/director/twgserver/twgserver
