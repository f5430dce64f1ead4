#!/bin/sh
# Lays out the PostgreSQL builds the example and the tests upgrade between, in the form the host
# product ships them: for each version a folder pgsql-<version> (bin, lib, share, ext_conf, extlib;
# what an installed server home holds under pgsql/) and an archive pgsql-<version>.zip with that
# folder as pgsql/ (how a new build arrives).
#
#   examples/postgres/prepare-builds.sh [output folder]      (default: target/postgres-builds)
#
# The server binaries are the PostgreSQL builds published on Maven Central as
# io.zonky.test.postgres:embedded-postgres-binaries-<platform> (a .txz inside a jar), fetched with
# Maven. They hold the server only, so the client tools the migration runs (psql, pg_dump,
# pg_dumpall, pg_isready) are copied from the operating system's PostgreSQL client package
# (Debian: postgresql-client-15), a release not older than any build's server. The extension
# "pgadmin" that the migration creates is added from examples/postgres/extension.
# Versions: PG_VERSIONS (default "14.23.0 14.25.0 15.20.0").
set -eu

here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/postgres-builds}
versions=${PG_VERSIONS:-"14.23.0 14.25.0 15.20.0"}
case $(uname -m) in
    x86_64|amd64) platform=linux-amd64 ;;
    aarch64|arm64) platform=linux-arm64v8 ;;
    *) echo "No PostgreSQL build is published for $(uname -m)" >&2; exit 1 ;;
esac
clients=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
if [ -z "$clients" ] || [ ! -x "$clients/pg_dump" ]; then
    echo "PostgreSQL client tools not found: install postgresql-client-15" >&2
    exit 1
fi

mkdir -p "$out/jars"
out=$(cd "$out" && pwd)
for version in $versions; do
    name=${version%.0}
    [ -f "$out/pgsql-$name.zip" ] && continue
    jar="$out/jars/embedded-postgres-binaries-$platform-$version.jar"
    if [ ! -f "$jar" ] && ! mvn -B -q dependency:copy -DoutputDirectory="$out/jars" \
            -Dartifact="io.zonky.test.postgres:embedded-postgres-binaries-$platform:$version" > "$out/jars/mvn.log" 2>&1; then
        cat "$out/jars/mvn.log" >&2
        exit 1
    fi
    work="$out/work-$name"
    rm -rf "$work" "$out/pgsql-$name"
    mkdir -p "$work/pgsql/ext_conf" "$work/pgsql/extlib"
    unzip -p "$jar" '*.txz' | tar -xJ -C "$work/pgsql"
    for tool in psql pg_dump pg_dumpall pg_isready; do
        cp "$clients/$tool" "$work/pgsql/bin/"
    done
    cp "$here"/extension/pgadmin* "$work/pgsql/share/postgresql/extension/"
    (cd "$work" && zip -q -r "$out/pgsql-$name.zip" pgsql)
    mv "$work/pgsql" "$out/pgsql-$name"
    rmdir "$work"
    echo "$out/pgsql-$name: $("$out/pgsql-$name/bin/postgres" -V)"
done
