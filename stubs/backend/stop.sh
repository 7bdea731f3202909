#!/bin/bash
# Stops the backend stand-in that start.sh started.
cd "$(dirname "$0")/../.."
PID_FILE=${BACKEND_DIR:-target/backend}/server.pid
if [ -f "$PID_FILE" ]; then
  kill "$(cat "$PID_FILE")" 2>/dev/null || true
  rm -f "$PID_FILE"
fi
