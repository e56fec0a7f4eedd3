// Stand-in for Firebase Storage: uploaded bytes are kept in memory and served back by a
// small loopback HTTP server (started on first upload, on a free port, daemon threads) at
// http://127.0.0.1:<port>/<path> as image/jpeg; not the real SDK.
package com.google.firebase.storage;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class FirebaseStorage
{
    private static final FirebaseStorage sInstance = new FirebaseStorage();

    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private HttpServer                mServer;

    public static FirebaseStorage getInstance()
    {
        return sInstance;
    }

    /** "gs://bucket/some/path": the bucket is ignored, the path is kept. */
    public StorageReference getReferenceFromUrl(String url)
    {
        String path = url.replaceFirst("^gs://[^/]*/*", "");
        return new StorageReference(this, path.replaceAll("/+$", ""));
    }

    Uri store(String path, byte[] bytes) throws IOException
    {
        mFiles.put(path, bytes.clone());
        return Uri.parse("http://127.0.0.1:" + port() + "/" + path);
    }

    private synchronized int port() throws IOException
    {
        if (mServer == null)
        {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "storage-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            // the server's dispatcher thread takes its daemon flag from the thread that starts it
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try
            {
                starter.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            mServer = server;
        }
        return mServer.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        byte[] bytes = mFiles.get(exchange.getRequestURI().getPath().substring(1));
        if (bytes == null)
        {
            exchange.sendResponseHeaders(404, -1);
        }
        else
        {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(bytes);
            }
        }
        exchange.close();
    }
}
