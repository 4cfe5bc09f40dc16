#!/usr/bin/env bash
# Installs (with apt-get, when missing) and starts PostgreSQL 15 and MariaDB on loopback for the tests,
# creates the database "armory" and the user "armory" (password "armory") in each, and installs the
# TrueType font that the PDF tests load. Running it twice is harmless.
set -euo pipefail

missing=()
[ -x /usr/lib/postgresql/15/bin/postgres ] || missing+=(postgresql-15)
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || missing+=(mariadb-server)
[ -f /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf ] || missing+=(fonts-dejavu-core)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
fi

# PostgreSQL: the Debian cluster 15/main on localhost:5432; the server runs as the user postgres.
pg_lsclusters -h | grep -q '^15 main ' || pg_createcluster 15 main
pg_lsclusters -h | grep -q '^15 main .* online ' || pg_ctlcluster 15 main start
for _ in $(seq 30); do pg_isready -q -h localhost -p 5432 && break; sleep 1; done
pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(pg -c "SELECT 1 FROM pg_roles WHERE rolname = 'armory'")" = 1 ] \
  || pg -c "CREATE ROLE armory LOGIN PASSWORD 'armory'"
[ "$(pg -c "SELECT 1 FROM pg_database WHERE datname = 'armory'")" = 1 ] \
  || pg -c "CREATE DATABASE armory OWNER armory"

# MariaDB on 127.0.0.1:3306; mysqld_safe runs the server as the user mysql, as it refuses root.
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  (mysqld_safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS armory;
CREATE USER IF NOT EXISTS 'armory'@'localhost' IDENTIFIED BY 'armory';
CREATE USER IF NOT EXISTS 'armory'@'127.0.0.1' IDENTIFIED BY 'armory';
GRANT ALL PRIVILEGES ON armory.* TO 'armory'@'localhost', 'armory'@'127.0.0.1';
SQL
echo "PostgreSQL and MariaDB are up"
