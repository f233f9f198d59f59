#!/bin/sh
# Stand-in for Director's LWI status script: the file lwi/lwi.pid is the stand-in's sign of a running server.
if [ -f "$(dirname "$0")/../lwi.pid" ]; then echo ACTIVE; else echo INACTIVE; fi
