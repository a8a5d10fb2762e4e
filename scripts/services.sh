#!/usr/bin/env bash
# Starts or stops what the app talks to, all on 127.0.0.1: PostgreSQL (Debian's) with Parse Server
# 9.10.0 (npm, server/) on it at :1337/parse, and the backend's log stand-in (stubs/log-backend.js)
# at :8787 storing uploads in target/log-backend. Data lives in a temporary folder.
# Usage: scripts/services.sh start|stop, or scripts/services.sh run COMMAND... (start, run it, stop)
set -euo pipefail
cd "$(dirname "$0")/.."
state=${TMPDIR:-/tmp}/fendator-services
pg_bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
as_postgres() { (cd / && runuser -u postgres -- "$@"); }

stop() {
  for pid_file in "$state"/*.pid; do
    [ -f "$pid_file" ] && kill "$(cat "$pid_file")" 2>/dev/null || true
    rm -f "$pid_file"
  done
  [ -d "$state/pg" ] && as_postgres "$pg_bin/pg_ctl" -D "$state/pg" -m fast -w stop >/dev/null 2>&1 || true
  rm -rf "$state"
}

wait_for() { # $1: url
  for _ in $(seq 1 60); do
    curl -s -o /dev/null "$1" && return 0
    sleep 0.5
  done
  echo "no answer from $1" >&2
  return 1
}

start() {
  stop
  mkdir -p "$state" && chown postgres "$state"
  as_postgres "$pg_bin/initdb" -D "$state/pg" -A trust -U postgres >/dev/null
  as_postgres "$pg_bin/pg_ctl" -D "$state/pg" -l "$state/pg/server.log" -w \
    -o "-p 5433 -k $state -c listen_addresses=127.0.0.1" start >/dev/null
  as_postgres "$pg_bin/createdb" -h 127.0.0.1 -p 5433 -U postgres parse
  [ -d server/node_modules/parse-server ] || (cd server && npm ci --no-audit --no-fund >/dev/null)
  PARSE_SERVER_LOGS_FOLDER="$state/logs" node server/node_modules/parse-server/bin/parse-server --appId fendator --clientKey fendator-client \
    --masterKey fendator-master --databaseURI postgres://postgres@127.0.0.1:5433/parse \
    --serverURL http://127.0.0.1:1337/parse --host 127.0.0.1 --port 1337 > "$state/parse-server.log" 2>&1 &
  echo $! > "$state/parse-server.pid"
  node stubs/log-backend.js 8787 target/log-backend > "$state/log-backend.log" 2>&1 &
  echo $! > "$state/log-backend.pid"
  wait_for http://127.0.0.1:1337/parse/health
  echo "Parse Server at http://127.0.0.1:1337/parse, log backend at http://127.0.0.1:8787"
}

run() {
  start
  trap stop EXIT
  "$@"
}

"$@"
