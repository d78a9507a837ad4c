#!/bin/sh
# Builds the sample upgrade jar OUT.jar from target/classes, example/agent-upgrade and the
# installed Ant ($ANT_HOME, else /usr/share/ant). Run mvn -B verify (or compile) first.
set -e
case "$1" in /*) out=$1 ;; *) out=$PWD/$1 ;; esac
cd "$(dirname "$0")/.."
ant_home=${ANT_HOME:-/usr/share/ant}
stage=$(mktemp -d)
trap 'rm -rf "$stage"' EXIT
mkdir -p "$stage/agent-upgrade/ant/bin" "$stage/agent-upgrade/ant/lib"
cp -R example/agent-upgrade/. "$stage/agent-upgrade/"
# Debian's Ant links its jars from /usr/share/java: -L copies the files themselves.
cp -L "$ant_home/bin/ant" "$stage/agent-upgrade/ant/bin/"
cp -L "$ant_home/lib/ant.jar" "$ant_home/lib/ant-launcher.jar" "$stage/agent-upgrade/ant/lib/"
jar cf "$out" -C target/classes . -C "$stage" agent-upgrade
