#!/usr/bin/env bash
# Generates the app's own P-256 test PKI once (the files are committed; re-running makes new keys).
# App side (src/main/res/raw, DER): device_oem_ca (self-signed root), its PKCS#8 key, vehicle_oem_ca
# (issued by the Device OEM CA), device_oem_ca_signed_by_vehicle_oem_ca, vehicle_enc/sig certs issued
# by the Vehicle OEM CA, digital_key_private_key. The stand-ins' side (src/test/resources/pki): the
# keys the car and cloud stand-ins sign with.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
raw=$base/src/main/res/raw; pki=$base/src/test/resources/pki
mkdir -p "$raw" "$pki"; tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
key() { openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out "$tmp/$1.pem"
        openssl pkcs8 -topk8 -nocrypt -in "$tmp/$1.pem" -outform DER -out "$2"; }
ext() { printf 'basicConstraints=critical,%s\nkeyUsage=critical,%s\nsubjectKeyIdentifier=hash\n' "$1" "$2" > "$tmp/ext"
        [ -n "${3:-}" ] && echo "authorityKeyIdentifier=keyid" >> "$tmp/ext"; true; }
# cert NAME SUBJECT KEY ISSUER_CERT ISSUER_KEY CA|EE
cert() { local n=$1 subj=$2 k=$3 ic=$4 ik=$5
  if [ "$6" = CA ]; then ext "CA:TRUE" "keyCertSign,cRLSign" "$ic"; else ext "CA:FALSE" "digitalSignature,keyAgreement" x; fi
  openssl req -new -key "$tmp/$k.pem" -subj "$subj" -out "$tmp/$n.csr"
  if [ -z "$ic" ]; then
    openssl x509 -req -in "$tmp/$n.csr" -signkey "$tmp/$k.pem" -days 7300 -sha256 -extfile "$tmp/ext" -set_serial 0x$(openssl rand -hex 8) -out "$tmp/$n.crt"
  else
    openssl x509 -req -in "$tmp/$n.csr" -CA "$tmp/$ic.crt" -CAkey "$tmp/$ik.pem" -days 7300 -sha256 -extfile "$tmp/ext" -set_serial 0x$(openssl rand -hex 8) -out "$tmp/$n.crt"
  fi
  openssl x509 -in "$tmp/$n.crt" -outform DER -out "$raw/$n.der"; }
DEV="/O=Test Device OEM/CN=Device OEM CA"; VEH="/O=Test Vehicle OEM/CN=Vehicle OEM CA"
key device_oem_ca_key "$raw/device_oem_ca_private_key.der"
key vehicle_oem_ca_key "$pki/vehicle_oem_ca_private_key.der"
key vehicle_enc_key "$pki/vehicle_enc_private_key.der"
key vehicle_sig_key "$pki/vehicle_sig_private_key.der"
key digital_key "$raw/digital_key_private_key.der"
cert device_oem_ca "$DEV" device_oem_ca_key "" device_oem_ca_key CA
cert vehicle_oem_ca "$VEH" vehicle_oem_ca_key device_oem_ca device_oem_ca_key CA
cert device_oem_ca_signed_by_vehicle_oem_ca "$DEV" device_oem_ca_key vehicle_oem_ca vehicle_oem_ca_key CA
cert vehicle_enc_cert_signed_by_vehicle_oem_ca "/O=Test Vehicle OEM/CN=Vehicle Encryption" vehicle_enc_key vehicle_oem_ca vehicle_oem_ca_key EE
cert vehicle_sig_cert_signed_by_vehicle_oem_ca "/O=Test Vehicle OEM/CN=Vehicle Signature" vehicle_sig_key vehicle_oem_ca vehicle_oem_ca_key EE
