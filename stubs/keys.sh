#!/bin/sh
# Makes the key of the VK API stand-in and the trust store that lets the app's JVM trust it, into
# target/. Run by Maven before the tests. It names api.vk.com (SAN) and the long poll server on
# 127.0.0.1: as CN for Ion's verifier, which reads only CN and DNS names, and as IP SAN for the JDK.
set -e
cd "$(dirname "$0")/.."
[ -f target/stub-trust.p12 ] && exit 0
mkdir -p target
rm -f target/stub.p12 target/stub.crt
keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
  -ext SAN=dns:api.vk.com,ip:127.0.0.1 -storetype PKCS12 -keystore target/stub.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias api -keystore target/stub.p12 -storepass changeit -file target/stub.crt
keytool -importcert -noprompt -alias api -file target/stub.crt -storetype PKCS12 \
  -keystore target/stub-trust.p12 -storepass changeit
