package io.buffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Static entry points. Every method passes its arguments unchanged to CoreStreams or JvmStreams,
 * so all behaviour lives there.
 */
public abstract class Streams {
    public static final BufferedSink blackhole() {
        return CoreStreams.blackhole();
    }

    /**
     * Overloads are chosen by argument type: a BufferedSource gets a source wrapper and a
     * BufferedSink gets a sink wrapper.
     */
    public static final RealBufferedSource buffer(BufferedSource source) {
        return CoreStreams.buffer(source);
    }

    public static final RealBufferedSink buffer(BufferedSink sink) {
        return CoreStreams.buffer(sink);
    }

    public static final boolean isAndroidGetsocknameError(AssertionError e) {
        return JvmStreams.isAndroidGetsocknameError(e);
    }

    public static final BufferedSource source(File file) {
        return JvmStreams.source(file);
    }

    public static final BufferedSource source(InputStream in) {
        return JvmStreams.source(in);
    }

    public static final BufferedSource source(Socket socket) throws IOException {
        return JvmStreams.source(socket);
    }

    public static final BufferedSink appendingSink(File file) throws FileNotFoundException {
        return JvmStreams.appendingSink(file);
    }

    public static final BufferedSink sink(File file) throws FileNotFoundException {
        return JvmStreams.sink(file);
    }

    /**
     * The mask and ignore arguments are forwarded as given.
     */
    public static BufferedSink sink(File file, boolean append, int mask, Object ignore) throws FileNotFoundException {
        return JvmStreams.sink(file, append, mask, ignore);
    }

    /**
     * Returns a sink that writes to {@code file}.
     */
    public static final BufferedSink sink(File file, boolean append) throws FileNotFoundException {
        return JvmStreams.sink(file, append);
    }

    public static final BufferedSink sink(OutputStream out) {
        return JvmStreams.sink(out);
    }

    public static final BufferedSink sink(Socket socket) throws IOException {
        return JvmStreams.sink(socket);
    }
}
