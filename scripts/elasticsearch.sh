#!/usr/bin/env bash
# Starts a real Elasticsearch 6.8.23 OSS at http://localhost:9200/, unless something answers there already.
set -e
cd "$(dirname "$0")/.."
url=http://localhost:9200/
version=6.8.23
home=target/elasticsearch-$version

if curl -s -o /dev/null "$url"; then
    exit 0
fi
if [ ! -d "$home" ]; then
    mvn -q dependency:copy -Dartifact=org.elasticsearch.distribution.zip:elasticsearch-oss:$version:zip \
        -DoutputDirectory=target/download
    unzip -q target/download/elasticsearch-oss-$version.zip -d target
fi

# its jvm.options holds the x86-only -XX:UseAVX=2
export ES_JAVA_OPTS="-Xms256m -Xmx256m -XX:+IgnoreUnrecognizedVMOptions"
start=("$home/bin/elasticsearch" -d -p "$PWD/$home/elasticsearch.pid" -Ediscovery.type=single-node)
if [ "$(id -u)" = 0 ]; then
    # Elasticsearch refuses to run as root
    id elasticsearch > /dev/null 2>&1 || useradd -M -s /usr/sbin/nologin elasticsearch
    chown -R elasticsearch "$home"
    runuser -u elasticsearch -- "${start[@]}"
else
    "${start[@]}"
fi

for i in $(seq 120); do
    if curl -s -o /dev/null "$url"; then
        exit 0
    fi
    sleep 1
done
echo "Elasticsearch did not answer at $url" >&2
exit 1
