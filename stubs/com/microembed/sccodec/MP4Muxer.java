/*
 * Stand-in for the codec module's MP4 muxer (a native library that cannot be had here). Video only
 * declares a field of this type, so the class is empty.
 */
package com.microembed.sccodec;

public class MP4Muxer
{
}
