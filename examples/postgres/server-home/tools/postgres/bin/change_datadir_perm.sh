#!/bin/sh
# Gives the data directory named by the argument back to the PostgreSQL user with mode 700, as the
# server needs after the directory was moved.
set -eu
if [ "$(id -u)" -eq 0 ]; then
    chown -R postgres:postgres "$1"
fi
chmod 700 "$1"
