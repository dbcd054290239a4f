/*
 * Fixed holder pairing a frame's bytes with its VideoFormat and a millisecond timestamp.
 */
package com.lti.civil;

public class ImageImpl implements Image {
    private final byte[] bytes;
    private final VideoFormat format;
    private final long timestamp;

    public ImageImpl(VideoFormat format, byte[] bytes, long timestamp) {
        this.format = format;
        // Stored as given, not copied, so later writes to the array show through getBytes.
        this.bytes = bytes;
        this.timestamp = timestamp;
    }

    public ImageImpl(VideoFormat format, byte[] bytes) {
        // Defaults to wall-clock time at construction.
        this(format, bytes, System.currentTimeMillis());
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public VideoFormat getFormat() {
        return format;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

}
