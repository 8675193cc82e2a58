package com.drarivex.rnaitsong;

/**
 * How remote tracks are played: streamed from their url, or downloaded first.
 */
enum StreamType {
    STREAM,
    DOWNLOAD
}
