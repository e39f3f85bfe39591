#!/bin/bash
# Stands in for the operator's backend, run by hand in the foreground: MariaDB (stubs/db.sh) and
# stubs.StubServer on 127.0.0.1:${STUB_HTTP_PORT:-8088} (SQL, files, SMS gateway, identity service,
# billing page). Needs mariadb-server installed; Maven fetches the MariaDB JDBC driver.
set -e
cd "$(dirname "$0")/.."
bash stubs/db.sh
mkdir -p target/stub-classes
mvn -q dependency:build-classpath -Dmdep.outputFile=target/stub-cp.txt -Dmdep.includeScope=test \
  -Dmdep.includeArtifactIds=mariadb-java-client
javac -d target/stub-classes -cp "$(cat target/stub-cp.txt)" stubs/java/stubs/StubServer.java
exec java -cp "target/stub-classes:$(cat target/stub-cp.txt)" stubs.StubServer
