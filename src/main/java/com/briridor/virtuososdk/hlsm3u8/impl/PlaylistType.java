package com.briridor.virtuososdk.hlsm3u8.impl;

/**
 * Kind of playlist a PlaylistParser reads. Only M3U8 playlists must open with #EXTM3U.
 */
enum PlaylistType {
    M3U,
    M3U8
}
