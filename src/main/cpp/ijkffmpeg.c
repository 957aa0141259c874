// Stand-in for ijkplayer's FFmpeg build (libijkffmpeg.so): a thin library whose dependencies are
// Debian's FFmpeg libraries, so loading it loads them.
