#!/usr/bin/env bash
# STAND-IN do lado do cartão (não é código do produto): emite a AC de teste, os certificados, a CRL e o
# token SoftHSM2 (EmissorTeste), inicia o pcscd com a leitora virtual (vsmartcard-vpcd) se não houver um
# rodando e insere nela o cartão virtual (CartaoVirtual). Não compila nada: rode antes `mvn -B package`.
# Uso: stubs/cartao.sh pasta [url-crl] [atr]     (pare o cartão com Ctrl-C: o cartão sai da leitora)
set -euo pipefail
cd "$(dirname "$0")/.."
W=$(mkdir -p "$1" && cd "$1" && pwd)
URL=${2:-http://127.0.0.1:8080/crl/ac-teste.crl}
ATR=${3:-3B BB 18 00 C0 10 31 FE 45 80 67 04 12 B0 03 03 00 00 81 05 3C}
CP="target/crypto.jar:target/lib/*:target/test-classes"
export SOFTHSM2_CONF="$W/softhsm2.conf"
rm -rf "$W/tokens"
java -cp "$CP" br.dralelin.hcpa.crypto.stubs.EmissorTeste "$W" "$URL"
pgrep -x pcscd >/dev/null || pcscd
sleep 1
cat <<FIM
Para os programas:
  export SOFTHSM2_CONF=$SOFTHSM2_CONF
  java -Djava.library.path=$W/lib ...        (PIN: 1234)
FIM
exec java -cp "$CP" br.dralelin.hcpa.crypto.stubs.CartaoVirtual "$ATR"
