#!/bin/sh
# Stand-in for a modem on a serial port, for tests and tries: puts a pseudo-terminal link (e.g.
# /dev/ttyUSB50, which jssc port scans list) in front of the AT-modem stand-in (standin.AtModem)
# listening on 127.0.0.1:<port>. Should socat end, it is started again.
#   stubs/atmodem-pty.sh <link> <port>      e.g. stubs/atmodem-pty.sh /dev/ttyUSB50 7001
LINK=${1:-/dev/ttyUSB50}
PORT=${2:-7001}
while true; do
	socat PTY,link="$LINK",raw,echo=0 TCP:127.0.0.1:"$PORT"
	sleep 0.2
done
