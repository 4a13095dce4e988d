#!/bin/sh
# Stand-in for the host's offered-mode script: "LINK SUBAPP GET" prints the mode stored for that
# link pair in offered_mode.cfg beside it ("LINK SUBAPP MODE" lines), and exits 5 when the pair
# is not there.
mode=$(awk -v link="$1" -v subapp="$2" '$1 == link && $2 == subapp { print $3; exit }' "$(dirname "$0")/offered_mode.cfg")
[ -n "$mode" ] || exit 5
echo "$mode"
