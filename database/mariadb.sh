#!/usr/bin/env bash
# Installs Debian's MariaDB server when it is missing, starts it, and creates the
# database, its user and the vCard4 schema on this machine.
set -euo pipefail
cd "$(dirname "$0")"
export PATH="$PATH:/usr/sbin:/sbin"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start >/dev/null
mariadb <<SQL
create database if not exists belrilin;
create user if not exists 'belrilin'@'localhost' identified by 'belrilin';
create user if not exists 'belrilin'@'127.0.0.1' identified by 'belrilin';
grant all on belrilin.* to 'belrilin'@'localhost';
grant all on belrilin.* to 'belrilin'@'127.0.0.1';
SQL
mariadb belrilin < mysql-vcard4.sql
