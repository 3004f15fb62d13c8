#!/usr/bin/env bash
# Installs and starts MariaDB on this machine, then makes the databases spn (the service's) and
# spn_test (the tests'), the user spn/spn and the tables of src/main/resources/schema.sql.
# Running it again does no harm.
set -euo pipefail
cd "$(dirname "$0")/.."

if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

# Some given SQL names its tables in capitals; MariaDB on Linux must fold them to lower case.
printf '[mysqld]\nlower_case_table_names=1\n' > /etc/mysql/mariadb.conf.d/99-spnservice.cnf
if [ "$(mariadb -N -e 'SELECT @@lower_case_table_names' 2>/dev/null)" != 1 ]; then
  service mariadb restart
fi

mariadb -e "CREATE USER IF NOT EXISTS 'spn'@'localhost' IDENTIFIED BY 'spn';"
for db in spn spn_test; do
  mariadb -e "CREATE DATABASE IF NOT EXISTS $db; GRANT ALL ON $db.* TO 'spn'@'localhost';"
  mariadb "$db" < src/main/resources/schema.sql
done
