/* Stand-in for an ffmpeg library that ConvertVideo loads (outside native code): it only needs to load. */
