#!/bin/bash
# Stand-in for the provider's VPN server and its server-config service, for runs and tests.
# Makes a throwaway PKI with openssl, starts openvpn as a TLS server on 127.0.0.1 with "dev null"
# (no tun device, no network) and serves the client config over HTTP with python3's http.server.
# Usage: stubs/start.sh [udp|tcp|bad]   ("bad" serves a config with a broken client certificate)
# Ports: VPN_PORT (11940) and SERVICE_PORT (8808), as drarania.properties expects. Ctrl-C stops all.
set -e
mode=${1:-udp}
VPN_PORT=${VPN_PORT:-11940}
SERVICE_PORT=${SERVICE_PORT:-8808}
dir=$(mktemp -d)
trap 'kill $(jobs -p) 2>/dev/null; wait; rm -rf "$dir"' EXIT INT TERM
cd "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 2 -subj /CN=ca 2>/dev/null
for n in server client; do
	openssl req -newkey rsa:2048 -nodes -keyout $n.key -out $n.csr -subj /CN=$n 2>/dev/null
	printf 'keyUsage=digitalSignature,keyEncipherment\nextendedKeyUsage=%sAuth\n' $n > $n.ext
	openssl x509 -req -in $n.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out $n.crt -days 2 -extfile $n.ext 2>/dev/null
done
if [ "$mode" = tcp ]; then proto=tcp4-client; server_proto=tcp4-server; else proto=udp4; server_proto="udp4
float"; fi
cat > server.conf <<END
tls-server
dev null
proto $server_proto
local 127.0.0.1
port $VPN_PORT
ca ca.crt
cert server.crt
key server.key
dh none
ifconfig-noexec
route-noexec
keepalive 2 6
verb 3
END
[ "$mode" = bad ] && sed -i '2,4d' client.crt
mkdir www
cat > www/server.ovpn <<END
tls-client
dev null
nobind
ifconfig-noexec
route-noexec
remote-cert-tls server
<ca>
$(cat ca.crt)
</ca>
<cert>
$(cat client.crt)
</cert>
<key>
$(cat client.key)
</key>
<connection>
remote 127.0.0.1 $VPN_PORT $proto
$([ $proto = udp4 ] && echo explicit-exit-notify 1)
</connection>
END
openvpn --config server.conf &
python3 -m http.server --bind 127.0.0.1 --directory www "$SERVICE_PORT" &
echo "VPN server on 127.0.0.1:$VPN_PORT ($mode), config at http://127.0.0.1:$SERVICE_PORT/server.ovpn"
wait
