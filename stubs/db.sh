#!/bin/bash
# Stands in for the operator's database server: a local MariaDB (Debian's mariadb-server, run as
# root without systemd) on the data dir target/stubdb, 127.0.0.1:${STUB_DB_PORT:-3307}, socket in the
# data dir, database `plssend` loaded from stubs/schema.sql and stubs/seed.sql (on a fresh data dir,
# or when they changed). Starts it only if it is not running; StubServer.reset() reloads schema +
# seed over JDBC.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DATA="$ROOT/target/stubdb"
PORT="${STUB_DB_PORT:-3307}"
SOCK="$DATA/sock"
SQL="mariadb --no-defaults --socket=$SOCK -uroot"

load() {
  $SQL -e "CREATE DATABASE IF NOT EXISTS plssend CHARACTER SET utf8mb4;
    CREATE USER IF NOT EXISTS 'stub'@'%' IDENTIFIED BY 'stub'; GRANT ALL ON plssend.* TO 'stub'@'%';
    GRANT SHUTDOWN ON *.* TO 'stub'@'%';"
  $SQL --default-character-set=utf8mb4 plssend < "$ROOT/stubs/schema.sql"
  $SQL --default-character-set=utf8mb4 plssend < "$ROOT/stubs/seed.sql"
}

if ! mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
  # a stand-in server whose data dir was deleted under it (target/ cleaned) still holds the port
  mariadb-admin --no-defaults -h127.0.0.1 -P"$PORT" -ustub -pstub shutdown >/dev/null 2>&1 || true
  if [ ! -d "$DATA/mysql" ]; then
    rm -rf "$DATA"
    mkdir -p "$DATA"
    mariadb-install-db --no-defaults --user=root --datadir="$DATA" --skip-test-db >"$ROOT/target/stubdb-install.log" 2>&1
  fi
  setsid mariadbd --no-defaults --user=root --datadir="$DATA" --socket="$SOCK" --port="$PORT" \
    --bind-address=127.0.0.1 --skip-name-resolve --pid-file="$DATA/mariadbd.pid" \
    --log-error="$DATA/error.log" --character-set-server=utf8mb4 </dev/null >/dev/null 2>&1 &
  for i in $(seq 1 300); do
    mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break
    sleep 0.1
  done
  mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null
fi

# a fresh data dir, or schema/seed changed since they were loaded: (re)load them
SUM=$(cat "$ROOT/stubs/schema.sql" "$ROOT/stubs/seed.sql" | md5sum)
if [ "$(cat "$DATA/.loaded" 2>/dev/null)" != "$SUM" ]; then
  load
  echo "$SUM" > "$DATA/.loaded"
fi
