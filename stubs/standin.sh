#!/usr/bin/env bash
# Starts/stops the stand-in for the vendor's servers (update, protect API, NOS auth, LBS/upload
# node, private file server, proxy download, server time) used by the tests and the README's runs.
# Run it from the repository root AFTER `mvn package` (it needs target/test-classes, where Maven
# compiles stubs/server/java, and target/NHPProtect-exe.jar). It listens on 127.0.0.1:80 and :443,
# so it must run as root.
#   stubs/standin.sh start   # start in the background, wait until port 80 answers
#   stubs/standin.sh stop    # stop the server started by `start`
set -euo pipefail

dir="$PWD/target/standin"
pidfile="$dir/server.pid"
log="$dir/server.log"

running() {
    [[ -f "$pidfile" ]] && kill -0 "$(cat "$pidfile")" 2>/dev/null
}

answers() { # GET / on port 80 answers 200
    local reply
    reply=$( (exec 3<>/dev/tcp/127.0.0.1/80 && printf 'GET / HTTP/1.0\r\nHost: localhost\r\n\r\n' >&3 \
        && timeout 5 cat <&3) 2>/dev/null) || return 1
    [[ "$reply" == "HTTP/1.1 200"* ]]
}

case "${1:-}" in
    start)
        if [[ ! -d target/test-classes/standin ]]; then
            echo "target/test-classes/standin not found: run from the repo root after 'mvn package'" >&2
            exit 1
        fi
        if running; then
            echo "stand-in server already running (pid $(cat "$pidfile"))"
        else
            mkdir -p "$dir"
            # The server's own JVM must not pick up the client settings a user exported.
            nohup env -u JAVA_TOOL_OPTIONS java -cp target/test-classes:target/NHPProtect-exe.jar \
                -Dstandin.dir="$dir" -Dstandin.jar="$PWD/target/NHPProtect-exe.jar" \
                standin.StandInServer >"$log" 2>&1 &
            echo $! >"$pidfile"
            for _ in $(seq 1 60); do
                answers && break
                if ! running; then
                    echo "stand-in server exited; see $log" >&2
                    tail -n 20 "$log" >&2
                    exit 1
                fi
                sleep 0.5
            done
            if ! answers; then
                echo "stand-in server did not answer on port 80 within 30 s; see $log" >&2
                exit 1
            fi
            echo "stand-in server running (pid $(cat "$pidfile")), log: $log"
        fi
        echo "export JAVA_TOOL_OPTIONS=\"-Djdk.net.hosts.file=$PWD/stubs/hosts" \
            "-Djavax.net.ssl.trustStore=$dir/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit" \
            "-Dnos.store=$dir/store\""
        ;;
    stop)
        if running; then
            kill "$(cat "$pidfile")"
            echo "stand-in server stopped (pid $(cat "$pidfile"))"
        else
            echo "stand-in server not running"
        fi
        rm -f "$pidfile"
        ;;
    *)
        echo "usage: stubs/standin.sh start|stop   (from the repo root, after mvn package)" >&2
        exit 2
        ;;
esac
