#!/usr/bin/env bash
# Starts the app as a user would here: the chat server's stand-in (stubs/ChatServer.java) on a local
# port, then MainActivity under Robolectric pointed at it. Saves target/screen.png (the first screen)
# and target/screen-started.png (after Start); the stand-in's log is target/chat-server.log.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-18080}
mkdir -p target
java stubs/ChatServer.java "$PORT" > target/chat-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 100); do grep -q listening target/chat-server.log && break; sleep 0.2; done
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dpepperbot.base_url="http://127.0.0.1:$PORT/monday" | grep -E "Saved|Status:|^(SYSTEM|USER|ASSISTANT|OBSERVATION|ERROR):|Tests run:|BUILD"
