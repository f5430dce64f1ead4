-- The plainest form of the bundled administration extension: it defines no objects.
\echo Use "CREATE EXTENSION pgadmin" to load this file. \quit
