#!/usr/bin/env bash
# netns.sh — isolated test network for the app's tests: bash stubs/netns.sh <command...>
# Creates two network namespaces with no route anywhere else: dshA (harness side, 10.213.7.1/24)
# and dshB (app side, 10.213.7.2/24), joined by a veth pair. Starts stand-in harnesses
# (stubs/Harness.java): "LAN" at https://10.213.7.1:3443 in dshA and "remote" at
# https://harness.test:8443 on dshB's loopback (harness.test -> 127.0.0.1 via /etc/netns/dshB/hosts).
# Runs <command...> inside dshB (same working directory) with HARNESS_LAN_DIR and HARNESS_REMOTE_DIR
# set, returns its exit code, then stops the harnesses and deletes the namespaces.
# Needs root. Optional env: HARNESS_WORK_DIR (default stubs/target), HARNESS_READY_TIMEOUT (s, default 60).
set -euo pipefail

NS_H=dshA NS_A=dshB
IP_H=10.213.7.1 IP_A=10.213.7.2
LAN_PORT=3443 REMOTE_HOST=harness.test REMOTE_PORT=8443
STUBS_DIR=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
WORK_DIR=$(mkdir -p "${HARNESS_WORK_DIR:-$STUBS_DIR/target}" && cd "${HARNESS_WORK_DIR:-$STUBS_DIR/target}" && pwd)
LAN_DIR=$WORK_DIR/stub-lan REMOTE_DIR=$WORK_DIR/stub-remote
if [[ -n "${JAVA_HOME:-}" && -x "$JAVA_HOME/bin/java" ]]; then JAVA=$JAVA_HOME/bin/java; else JAVA=$(command -v java); fi
IP=$(command -v ip)
PIDS=()

die() { echo "netns.sh: $*" >&2; exit 1; }
[[ $# -gt 0 ]] || die "usage: bash stubs/netns.sh <command...>"
[[ $EUID -eq 0 ]] || die "must run as root (ip netns)"

# Stop whatever runs inside our namespaces (harnesses, leftovers of the command), then delete them.
remove_namespaces() {
    local ns pid
    for ns in "$NS_A" "$NS_H"; do
        [[ -e /var/run/netns/$ns ]] || continue
        for pid in $("$IP" netns pids "$ns" 2>/dev/null); do kill "$pid" 2>/dev/null || true; done
        "$IP" netns delete "$ns" 2>/dev/null || true
    done
    rm -rf "/etc/netns/$NS_A"
    rmdir /etc/netns 2>/dev/null || true
}

cleanup() {
    local pid
    for pid in "${PIDS[@]}"; do kill "$pid" 2>/dev/null || true; done
    for pid in "${PIDS[@]}"; do wait "$pid" 2>/dev/null || true; done
    remove_namespaces
}

remove_namespaces   # leftovers from an aborted run
trap cleanup EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

"$IP" netns add "$NS_H"
"$IP" netns add "$NS_A"
# The veth pair is created inside dshA with its peer in dshB: it never appears in the host namespace.
"$IP" -n "$NS_H" link add dsh-h type veth peer name dsh-a netns "$NS_A"
"$IP" -n "$NS_H" addr add "$IP_H/24" dev dsh-h
"$IP" -n "$NS_A" addr add "$IP_A/24" dev dsh-a
for ns in "$NS_H" "$NS_A"; do "$IP" -n "$ns" link set lo up; done
"$IP" -n "$NS_H" link set dsh-h up
"$IP" -n "$NS_A" link set dsh-a up

# Name resolution inside dshB: `ip netns exec` bind-mounts these over /etc/hosts and /etc/resolv.conf.
mkdir -p "/etc/netns/$NS_A"
cat > "/etc/netns/$NS_A/hosts" <<EOF
127.0.0.1 localhost $REMOTE_HOST
::1 localhost ip6-localhost ip6-loopback
EOF
printf 'nameserver 127.0.0.1\noptions timeout:1 attempts:1\n' > "/etc/netns/$NS_A/resolv.conf"

rm -rf "$LAN_DIR" "$REMOTE_DIR"
mkdir -p "$LAN_DIR" "$REMOTE_DIR"
"$IP" netns exec "$NS_H" "$JAVA" -XX:TieredStopAtLevel=1 -XX:+UseSerialGC "$STUBS_DIR/Harness.java" "$IP_H" "$LAN_PORT" "$LAN_DIR" \
    > "$LAN_DIR/harness.log" 2>&1 &
PIDS+=($!)
"$IP" netns exec "$NS_A" "$JAVA" -XX:TieredStopAtLevel=1 -XX:+UseSerialGC "$STUBS_DIR/Harness.java" "$REMOTE_HOST" "$REMOTE_PORT" "$REMOTE_DIR" \
    > "$REMOTE_DIR/harness.log" 2>&1 &
PIDS+=($!)

DIRS=("$LAN_DIR" "$REMOTE_DIR")   # DIRS[i] belongs to PIDS[i]
timeout=${HARNESS_READY_TIMEOUT:-60}
deadline=$((SECONDS + timeout))
for i in 0 1; do
    until [[ -f ${DIRS[i]}/ready ]]; do
        for j in 0 1; do
            kill -0 "${PIDS[j]}" 2>/dev/null && continue
            tail -n 30 "${DIRS[j]}/harness.log" >&2
            die "harness exited before it was ready (log: ${DIRS[j]}/harness.log)"
        done
        if (( SECONDS >= deadline )); then
            tail -n 30 "${DIRS[i]}/harness.log" >&2
            die "timed out after $timeout s waiting for ${DIRS[i]}/ready"
        fi
        sleep 0.2
    done
done

set +e
"$IP" netns exec "$NS_A" env HARNESS_LAN_DIR="$LAN_DIR" HARNESS_REMOTE_DIR="$REMOTE_DIR" "$@"
rc=$?
set -e
exit "$rc"
