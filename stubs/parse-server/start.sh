#!/usr/bin/env bash
# Starts the app's local Parse backend: installs what is missing (PostgreSQL, the npm packages),
# starts PostgreSQL and Parse Server (http://127.0.0.1:1337/parse) in the background, waits for
# it and loads the seed data once. Safe to run again: what already runs is left running.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update -qq
    apt-get install -y -qq postgresql
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
psql_admin() { runuser -u postgres -- psql -tAc "$1"; }
# run/ keeps the backend's files, mails and master key: without it the database starts anew too.
[ -d run ] || psql_admin "DROP DATABASE IF EXISTS cotise"
[ -n "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname = 'cotise'")" ] \
    || psql_admin "CREATE ROLE cotise LOGIN PASSWORD 'cotise'"
[ -n "$(psql_admin "SELECT 1 FROM pg_database WHERE datname = 'cotise'")" ] \
    || psql_admin "CREATE DATABASE cotise OWNER cotise"

mkdir -p run
[ -s run/master-key ] || od -An -N16 -tx1 /dev/urandom | tr -d ' \n' > run/master-key
export PARSE_MASTER_KEY="$(cat run/master-key)"

health() { curl -sf http://127.0.0.1:1337/parse/health >/dev/null; }
if ! health; then
    (cd run; nohup node ../index.js >> server.log 2>&1 < /dev/null &)
    for _ in $(seq 60); do health && break; sleep 0.5; done
    health || { tail -20 run/server.log; exit 1; }
fi
node seed.js
