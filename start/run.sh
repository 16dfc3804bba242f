#!/bin/bash
# The start: builds the app, starts the stub server as a process, points the app at it and opens the launcher
# activity under Robolectric (start/com/drarimex/contact/StartApp.java). Usage: bash start/run.sh [port]
set -e
cd "$(dirname "$0")/.."
out=$(realpath -m "${BUILD_DIR:-target}")
mkdir -p "$out/start"
mvn -q -B -Dstyle.color=never -Pstart -Dbuild.dir="$out" test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile="$out/start/classpath"
java -cp "$out/test-classes:$(cat "$out/start/classpath")" com.drarimex.contact.stubs.StubServer "${1:-0}" \
    > "$out/start/stub.log" 2>&1 &
stub=$!
trap 'kill $stub' EXIT
for i in $(seq 300); do
    grep -q "^Stub server on" "$out/start/stub.log" && break
    kill -0 $stub && sleep 0.2
done
url=$(sed -n 's/^Stub server on \([^,]*\),.*/\1/p' "$out/start/stub.log")
[ -n "$url" ] || { echo "The stub server did not start:"; cat "$out/start/stub.log"; exit 1; }
echo "Stub server (process $stub) on $url"
mvn -q -B -Dstyle.color=never -Pstart -Dbuild.dir="$out" surefire:test -Dbackend_url="$url/RemoteAPI.aspx" \
    -Dnice_cancel_url="$url/api/nice/cancelScheduleCallback" -Dnice_chat_url="$url/nice/chat/chat.html?"
echo "Pictures: $out/start/*.png"
