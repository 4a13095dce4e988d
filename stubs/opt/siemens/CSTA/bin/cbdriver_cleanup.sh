#!/bin/sh
# Stand-in for the host's script that clears a cbdriver's semaphore files: there are none here.
exit 0
