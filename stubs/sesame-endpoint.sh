#!/bin/sh
# Stand-in for the SPARQL endpoint (linkedlifedata.com, bk.endpoint): the real Sesame 2.7.16 server
# war under jetty-runner, both fetched through Maven, on 127.0.0.1 with a memory repository "owlim".
#   stubs/sesame-endpoint.sh start [file.nt ...]  starts it at $ENDPOINT_PORT (default 18080), a new
#                                                  empty store, and loads the N-Triples files given
#   stubs/sesame-endpoint.sh stop                  stops the server this script started
# Programs then use -Dbk.endpoint=http://127.0.0.1:$ENDPOINT_PORT/openrdf-sesame
set -e
PORT=${ENDPOINT_PORT:-18080}
DIR=$(cd "$(dirname "$0")/.." && pwd)/target/endpoint
URL=http://127.0.0.1:$PORT/openrdf-sesame
JETTY=jetty-runner-9.3.16.v20170120.jar
WAR=sesame-http-server-2.7.16.war

case "$1" in
start)
  shift
  mkdir -p "$DIR"
  rm -rf "$DIR/data"
  for a in org.openrdf.sesame:sesame-http-server:2.7.16:war org.eclipse.jetty:jetty-runner:9.3.16.v20170120; do
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy -Dartifact=$a -DoutputDirectory="$DIR"
  done
  java --add-opens java.base/java.lang=ALL-UNNAMED -Dinfo.aduna.platform.appdata.basedir="$DIR/data" \
    -jar "$DIR/$JETTY" --host 127.0.0.1 --port "$PORT" --path /openrdf-sesame "$DIR/$WAR" \
    > "$DIR/server.log" 2>&1 &
  echo $! > "$DIR/server.pid"
  tries=0
  until curl -sf "$URL/protocol" > /dev/null; do
    tries=$((tries + 1))
    if [ $tries -gt 120 ] || ! kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null; then
      echo "The endpoint did not start, see $DIR/server.log" >&2
      exit 1
    fi
    sleep 1
  done
  curl -sf -X POST -H 'Content-Type: application/x-trig' --data-binary @- \
    "$URL/repositories/SYSTEM/statements" <<'TRIG'
@prefix rep: <http://www.openrdf.org/config/repository#>.
@prefix sr: <http://www.openrdf.org/config/repository/sail#>.
@prefix sail: <http://www.openrdf.org/config/sail#>.
<urn:owlim> {
  <urn:owlim> a rep:RepositoryContext.
  [] a rep:Repository; rep:repositoryID "owlim";
     rep:repositoryImpl [ rep:repositoryType "openrdf:SailRepository";
                          sr:sailImpl [ sail:sailType "openrdf:MemoryStore" ] ].
}
TRIG
  for f in "$@"; do
    curl -sf -X POST -H 'Content-Type: text/plain' --data-binary @"$f" "$URL/repositories/owlim/statements"
  done
  echo "Endpoint ready at $URL"
  ;;
stop)
  if [ -f "$DIR/server.pid" ]; then
    kill "$(cat "$DIR/server.pid")" || true
    rm -f "$DIR/server.pid"
  fi
  ;;
*)
  echo "usage: $0 start [file.nt ...] | stop" >&2
  exit 2
  ;;
esac
