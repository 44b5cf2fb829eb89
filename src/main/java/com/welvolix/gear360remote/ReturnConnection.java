/*
 * Chooses between the outgoing socket and the camera's return socket. A return socket is taken
 * only while the outgoing one carries no frame yet, and taking it closes the outgoing socket so
 * that its reader falls back to await. The first socket that commits a frame wins.
 */
package com.welvolix.gear360remote;

import java.io.Closeable;
import java.io.IOException;

final class ReturnConnection<T extends Closeable> {
    private T outgoing;
    private T returned;
    private T committed;
    private boolean closed;

    synchronized void outgoing(T socket) {
        outgoing = socket;
    }

    boolean offer(T socket) {
        T replaced;
        synchronized (this) {
            if (closed || committed != null || returned != null) {
                closeQuietly(socket);
                return false;
            }
            returned = socket;
            replaced = outgoing;
            notifyAll();
        }
        closeQuietly(replaced);
        return true;
    }

    synchronized boolean commit(T socket) {
        if (committed == null && !closed && (returned == null || returned == socket)) {
            committed = socket;
        }
        return committed == socket;
    }

    synchronized T await(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; returned == null && !closed && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
        return closed ? null : returned;
    }

    void close() {
        T first;
        T second;
        synchronized (this) {
            closed = true;
            first = outgoing;
            second = returned;
            notifyAll();
        }
        closeQuietly(first);
        closeQuietly(second);
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
