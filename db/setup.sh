#!/usr/bin/env bash
# Sets up the local PostgreSQL database that src/main/resources/db.properties names: installs
# Debian's postgresql when it is missing, starts it, creates the role and database of the first
# pool when they are missing, and applies db/schema.sql as that role. Run as root; safe to rerun.
set -euo pipefail
cd "$(dirname "$0")/.."

prop() { sed -n "s/^$1=//p" src/main/resources/db.properties; }
pool=$(prop pools | cut -d, -f1)
user=$(prop "$pool.user")
pass=$(prop "$pool.password")
url=$(prop "$pool.url")
db=${url##*/}
db=${db%%\?*}

if ! command -v pg_ctlcluster >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
# a machine image can keep the socket lock of a server that no longer runs, naming a pid now in other use
service postgresql status >/dev/null || rm -f /var/run/postgresql/.s.PGSQL.*.lock
service postgresql start

runuser -u postgres -- psql -qtA -v ON_ERROR_STOP=1 -v user="$user" -v pass="$pass" -v db="$db" <<'SQL'
select format('create role %I login password %L', :'user', :'pass')
	where not exists (select 1 from pg_roles where rolname = :'user') \gexec
select format('create database %I owner %I', :'db', :'user')
	where not exists (select 1 from pg_database where datname = :'db') \gexec
SQL

PGPASSWORD=$pass PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h localhost -U "$user" -d "$db" -f db/schema.sql
