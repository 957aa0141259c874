#!/bin/bash
# Builds OUTDIR/libijkffmpeg.so and OUTDIR/libnative-lib.so over the system's FFmpeg.
set -e
OUT=${1:?usage: build.sh OUTDIR}
SRC=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
LIBS="libavformat libavcodec libswscale libswresample libavutil"
if pkg-config --exists $LIBS 2>/dev/null; then
    CFLAGS_FF=$(pkg-config --cflags $LIBS)
    LIBS_FF=$(pkg-config --libs $LIBS)
else
    CFLAGS_FF=
    LIBS_FF="-lavformat -lavcodec -lswscale -lswresample -lavutil"
fi
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -o "$OUT/libijkffmpeg.so" "$SRC/ijkffmpeg.c" $CFLAGS_FF \
    -Wl,--no-as-needed $LIBS_FF
gcc -shared -fPIC -O2 -o "$OUT/libnative-lib.so" "$SRC/native-lib.c" $CFLAGS_FF \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" $LIBS_FF
