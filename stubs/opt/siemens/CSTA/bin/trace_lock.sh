#!/bin/sh
# Stand-in for the host's script that clears the trace and log file locks: there are none here.
exit 0
