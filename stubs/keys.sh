#!/bin/sh
# Makes the key of the VK API stand-in (CN and SAN api.vk.com) and the trust store that lets the
# app's JVM trust it, into target/. Run by Maven before the tests.
set -e
cd "$(dirname "$0")/.."
[ -f target/stub-trust.p12 ] && exit 0
mkdir -p target
rm -f target/stub.p12 target/stub.crt
keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.vk.com \
  -ext SAN=dns:api.vk.com -storetype PKCS12 -keystore target/stub.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias api -keystore target/stub.p12 -storepass changeit -file target/stub.crt
keytool -importcert -noprompt -alias api -file target/stub.crt -storetype PKCS12 \
  -keystore target/stub-trust.p12 -storepass changeit
