/*
 * Static entry points for building sources and sinks, each a single delegating call holding no
 * state. Buffered wrappers and the blackhole sink come from CoreStreams, while adapters for files,
 * streams and sockets come from JvmStreams. Socket variants declare IOException and file sinks
 * declare FileNotFoundException, passing on whatever those helpers throw. The class is abstract
 * and has only static members, so it is used without creating instances.
 */
package io.buffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class Okio {
    public static final Sink blackhole() {
        return CoreStreams.blackhole();
    }

    /**
     * Overloads are chosen by argument type: a Source gets a source wrapper and a
     * Sink gets a sink wrapper.
     */
    public static final BufferedSource buffer(Source source) {
        return CoreStreams.buffer(source);
    }

    public static final BufferedSink buffer(Sink sink) {
        return CoreStreams.buffer(sink);
    }

    /**
     * The answer comes entirely from JvmStreams for the given AssertionError.
     */
    public static final boolean isAndroidGetsocknameError(AssertionError e) {
        return JvmStreams.isAndroidGetsocknameError(e);
    }

    public static final Source source(File file) {
        return JvmStreams.source(file);
    }

    public static final Source source(InputStream in) {
        return JvmStreams.source(in);
    }

    public static final Source source(Socket socket) throws IOException {
        return JvmStreams.source(socket);
    }

    /**
     * Passes the file to JvmStreams for a sink opened in appending mode.
     */
    public static final Sink appendingSink(File file) throws FileNotFoundException {
        return JvmStreams.appendingSink(file);
    }

    public static final Sink sink(File file) throws FileNotFoundException {
        return JvmStreams.sink(file);
    }

    /**
     * All four arguments, including mask and ignore, are passed unchanged to JvmStreams.
     */
    public static Sink sink(File file, boolean append, int mask, Object ignore) throws FileNotFoundException {
        return JvmStreams.sink(file, append, mask, ignore);
    }

    /**
     * Returns a sink that writes to {@code file}.
     */
    public static final Sink sink(File file, boolean append) throws FileNotFoundException {
        return JvmStreams.sink(file, append);
    }

    public static final Sink sink(OutputStream out) {
        return JvmStreams.sink(out);
    }

    public static final Sink sink(Socket socket) throws IOException {
        return JvmStreams.sink(socket);
    }
}
