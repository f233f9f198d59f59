#!/bin/sh
# Stand-in for Director's Agent Manager configuration script: configAgtMgr.sh -user U -agtmgrpass P -regpass R
# Appends its arguments as one line to log/configAgtMgr.log; fails when any of the three values is empty.
echo "$*" >> "$(dirname "$0")/../log/configAgtMgr.log"
[ -n "$2" ] && [ -n "$4" ] && [ -n "$6" ]
