#!/usr/bin/env bash
# Starts the Discord stand-in (stubs/discord) after the build. Makes, when missing, its certificate and
# trust store in run/discord/ (outside git), the hosts file that points discord.com and
# gateway.discord.gg at this machine, and run/discord/jvm.args: the JVM flags for a program that is
# to reach it (java @run/discord/jvm.args ...). Ports 443 on 127.0.0.1 and 127.0.0.2 need root.
set -e
cd "$(dirname "$0")/../.."
dir=$PWD/run/discord
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
  rm -f "$dir/server.p12"
  keytool -genkeypair -alias discord -keyalg RSA -validity 3650 -dname CN=discord.com \
    -ext SAN=dns:discord.com,dns:gateway.discord.gg -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -rfc -alias discord -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.pem"
  keytool -importcert -noprompt -alias discord -file "$dir/server.pem" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 discord.com\n127.0.0.2 gateway.discord.gg\n' > "$dir/hosts"
printf '"%s"\n' "-Djdk.net.hosts.file=$dir/hosts" "-Djavax.net.ssl.trustStore=$dir/truststore.p12" \
  "-Djavax.net.ssl.trustStorePassword=changeit" > "$dir/jvm.args"
exec java -cp "stubs/discord/target/*:stubs/discord/target/lib/*" discordstub.DiscordServer "$dir/server.p12"
