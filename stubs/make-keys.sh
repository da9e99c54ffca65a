#!/usr/bin/env bash
# Makes the keys of the transfer server stub (TransferServerStub.java) and of the client, with the
# JDK's keytool, for use on this machine only:
#   server.p12  the stub's key (CN=localhost) and the client's certificate, which it trusts
#   client.p12  the client's key, whose subject carries the user and MIS codes
#               (CN=user1/MIS=001/MIS=002), and the server's certificate, which it trusts
# usage: stubs/make-keys.sh PASSWORD [DIR] [SUBJECT]   (DIR defaults to stubs/keys)
set -euo pipefail
pass=${1:?usage: make-keys.sh PASSWORD [DIR] [SUBJECT]}
dir=${2:-$(dirname "$0")/keys}
subject=${3:-CN=user1/MIS=001/MIS=002}
mkdir -p "$dir"
cd "$dir"
rm -f server.p12 client.p12 server.cer client.cer
gen() {
  keytool -genkeypair -alias "$1" -dname "$2" -keystore "$1.p12" -storetype PKCS12 \
    -storepass "$pass" -keypass "$pass" -keyalg RSA -keysize 2048 -validity 365 "${@:3}"
  keytool -exportcert -alias "$1" -keystore "$1.p12" -storepass "$pass" -file "$1.cer"
}
gen server CN=localhost -ext san=dns:localhost
gen client "$subject"
keytool -importcert -noprompt -alias client-cert -file client.cer -keystore server.p12 -storepass "$pass"
keytool -importcert -noprompt -alias server-cert -file server.cer -keystore client.p12 -storepass "$pass"
rm -f server.cer client.cer
echo "Keys written to $(pwd): server.p12, client.p12"
