#!/bin/sh
# Stand-in server (stubs/server/README.md): makes its TLS key and the test JVM's trust store, so no
# key store is committed. The certificate names every host in stubs/server/hosts plus 127.0.0.1.
# Usage: make-certs.sh [output dir, default target/stub-certs]. Skips the work when up to date.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/stub-certs}
pass=stubpass
if [ -f "$out/server.jks" ] && [ -f "$out/trust.jks" ] && [ "$out/trust.jks" -nt "$here/hosts" ]; then
	exit 0
fi
keytool=keytool
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then
	keytool="$JAVA_HOME/bin/keytool"
fi
san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$here/hosts")ip:127.0.0.1
mkdir -p "$out"
rm -f "$out/server.jks" "$out/trust.jks" "$out/server.crt"
"$keytool" -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
	-ext "SAN=$san" -keystore "$out/server.jks" -storetype JKS -storepass $pass -keypass $pass
"$keytool" -exportcert -alias stub-server -keystore "$out/server.jks" -storepass $pass -file "$out/server.crt"
"$keytool" -importcert -noprompt -alias stub-server -file "$out/server.crt" -keystore "$out/trust.jks" -storetype JKS -storepass $pass
echo "stub-server certificate for $san in $out"
