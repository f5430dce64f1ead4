#!/bin/sh
# Readies the bundled PostgreSQL under <server home>/pgsql, as the migration calls it:
#   initPgsql.sh                      gives an existing data directory back to its owner (mode 700)
#   initPgsql.sh <password> [<auth>]  creates the data directory with the superuser postgres and
#                                     that password; <auth> (scram-sha-256 by default, or md5) is
#                                     the authentication method of pg_hba.conf
# Run as root, the server files go to the user postgres, which runs initdb.
set -eu
pghome=$(cd "$(dirname "$0")/../pgsql" && pwd)
data="$pghome/data"
root=false
[ "$(id -u)" -eq 0 ] && root=true

if [ $# -ge 1 ]; then
    auth=${2:-scram-sha-256}
    pwfile=$(mktemp)
    printf '%s\n' "$1" > "$pwfile"
    if $root; then
        chown -R postgres:postgres "$pghome" "$pwfile"
        su postgres -c "'$pghome/bin/initdb' -D '$data' -U postgres --pwfile='$pwfile' -A $auth -E UTF8 --locale=C"
    else
        "$pghome/bin/initdb" -D "$data" -U postgres --pwfile="$pwfile" -A "$auth" -E UTF8 --locale=C
    fi
    rm -f "$pwfile"
    cat > "$data/pg_hba.conf" <<HBA
# TYPE  DATABASE  USER  ADDRESS       METHOD
local   all       all                 $auth
host    all       all   127.0.0.1/32  $auth
HBA
    cat >> "$data/postgresql.conf" <<CONF
listen_addresses = '127.0.0.1'
logging_collector = on
log_directory = 'pg_log'
include_dir = '../ext_conf'
CONF
fi

mkdir -p "$pghome/ext_conf"
if $root; then
    chown -R postgres:postgres "$pghome"
fi
chmod 700 "$data"
