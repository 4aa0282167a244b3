#!/bin/sh
# Stands in for the picture share the slide show reads: Debian's samba serving a guest share of
# two sample shows over SMB1 (jcifs 1.3.17 speaks nothing newer) on 127.0.0.1.
# Usage: start-smb.sh DIR [PORT]   (PORT defaults to 445; smbd runs in the foreground, so add &
# to keep the shell). Everything goes under DIR: smb.conf, the share DIR/slides and smbd's state.
set -e
[ -n "$1" ] || { echo "usage: $0 DIR [PORT]" >&2; exit 2; }
command -v smbd >/dev/null || { echo "smbd not found: apt-get install -y samba" >&2; exit 3; }
mkdir -p "$1" && DIR=$(cd "$1" && pwd)
mkdir -p "$DIR/run/private" "$DIR/run/lock" "$DIR/run/state" "$DIR/run/cache" "$DIR/run/ncalrpc" \
	"$DIR/slides/autumn" "$DIR/slides/summer"
# a 1x1 GIF
gif() { printf 'GIF89a\001\000\001\000\200\000\000\000\000\000\377\377\377!\371\004\001\000\000\000\000,\000\000\000\000\001\000\001\000\000\002\002D\001\000;' > "$1"; }
gif "$DIR/slides/summer/beach.gif"
gif "$DIR/slides/summer/sunset.GIF"
gif "$DIR/slides/summer/sand & sea.gif"
gif "$DIR/slides/autumn/leaves.gif"
echo "not a slide" > "$DIR/slides/summer/notes.txt"
cat > "$DIR/smb.conf" <<CONF
[global]
	server min protocol = NT1
	smb ports = ${2:-445}
	interfaces = 127.0.0.1
	bind interfaces only = yes
	disable netbios = yes
	workgroup = WORKGROUP
	map to guest = Bad User
	guest account = $(id -un)
	passdb backend = tdbsam:$DIR/run/private/passdb.tdb
	private dir = $DIR/run/private
	pid directory = $DIR/run
	lock directory = $DIR/run/lock
	state directory = $DIR/run/state
	cache directory = $DIR/run/cache
	ncalrpc dir = $DIR/run/ncalrpc
	log file = $DIR/run/log.smbd
	load printers = no
	printcap name = /dev/null
	disable spoolss = yes
[slides]
	path = $DIR/slides
	guest ok = yes
	read only = yes
CONF
exec smbd -F -s "$DIR/smb.conf"
