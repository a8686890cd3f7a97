#!/bin/sh
# Stand-in for the signer's USB crypto token: a SoftHSM2 token, reached through the native
# library path that norvonix.sign.LinuxStore tries first. Run as root; safe to run twice.
# User PIN 1234. It holds an RSA key with a class-3 certificate (id 01) and a class-2 one (id 02).
set -e
LABEL=signer-token
PIN=1234
LIB=/usr/lib/softhsm/libsofthsm2.so
if ! softhsm2-util --show-slots | grep -q "Label: *$LABEL"; then
  softhsm2-util --init-token --free --label "$LABEL" --so-pin 12345678 --pin "$PIN"
  WORK=$(mktemp -d)
  for n in 3 2; do
    id=0$((4 - n))
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 \
      -keyout "$WORK/key$n.pem" -out "$WORK/cert$n.pem" \
      -subj "/C=IN/O=Test/CN=Class $n Signer abcde1234h" \
      -addext "keyUsage=critical,digitalSignature,nonRepudiation" \
      -addext "certificatePolicies=2.16.356.100.2.$n"
    openssl pkcs8 -topk8 -nocrypt -in "$WORK/key$n.pem" -outform DER -out "$WORK/key$n.der"
    openssl x509 -in "$WORK/cert$n.pem" -outform DER -out "$WORK/cert$n.der"
    for type in privkey cert; do
      file=key; [ $type = cert ] && file=cert
      pkcs11-tool --module "$LIB" --token-label "$LABEL" --login --pin "$PIN" \
        --write-object "$WORK/$file$n.der" --type $type --id $id --label "class$n"
    done
  done
  rm -rf "$WORK"
fi
mkdir -p /usr/lib/WatchData/dalveTix_3.4.3/lib
ln -sf "$LIB" /usr/lib/WatchData/dalveTix_3.4.3/lib/libwdpkcs_dalveTix_343.so
