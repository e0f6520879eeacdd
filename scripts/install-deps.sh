#!/usr/bin/env bash
# Installs the Debian packages the build and the tests need (run as root).
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq --no-install-recommends maven openjdk-17-jdk-headless gcc make pkg-config iproute2 util-linux \
    aapt android-framework-res libsofia-sip-ua-dev libortp-dev libspeex-dev libspeexdsp-dev libssl-dev zlib1g-dev \
    kamailio baresip-core coturn \
    > /dev/null
