/*
 * Wraps an SSLSocketFactory so that every socket it creates has its enabled TLS protocols set
 * before it is returned. KeyStoreManager uses it on SDK levels from JELLY_BEAN up to but not
 * including LOLLIPOP_MR1. Cipher suite queries go straight to the delegate. Each createSocket
 * overload builds the socket through the delegate and then passes it to applyProtocols.
 */
package com.briridor.virtuoso.net.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory wrapper that sets the enabled TLS protocols on every socket it creates.
 */
public class VirtuosoTls2SocketFactory extends SSLSocketFactory {
    final SSLSocketFactory delegate;
    /**
     * Both protocol arrays are shared by all instances and handed directly to setEnabledProtocols
     * on each socket.
     */
    private static final String[] tlsv1Protocols = new String[] {"TLSv1"};
    private static final String[] tls11AndAboveProtocols = new String[] {"TLSv1.1", "TLSv1.2"};

    VirtuosoTls2SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        return applyProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(String host, int port)
            throws IOException {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return applyProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port,
                                     InetAddress localAddress, int localPort) throws IOException {
        return applyProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Enables TLS 1.1 and 1.2 on the socket when they are supported, otherwise only TLSv1.
     *
     * @param socket The SSLSocket
     */
    private Socket applyProtocols(final Socket socket)
    {
        // Sockets that are not SSLSockets are returned untouched.
        if (socket instanceof SSLSocket)
        {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Example: supported protocols {SSLv3, TLSv1, TLSv1.1, TLSv1.2} select the TLSv1.1 and
            // TLSv1.2 pair, while supported {SSLv3, TLSv1} leave only TLSv1 enabled, which also
            // drops SSLv3.
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) &&
                    (sslSocket != null) && (supportsTls11(sslSocket)))
                sslSocket.setEnabledProtocols(tls11AndAboveProtocols);
            else
                sslSocket.setEnabledProtocols(tlsv1Protocols);

        }
        return socket;
    }

    private boolean supportsTls11(final SSLSocket socket)
    {
        String[] protocols = socket.getSupportedProtocols();
        // Stops at the first protocol that is TLSv1.1 or TLSv1.2, so supporting either one counts
        // as true.
        for (String protocol : protocols)
        {
            if (protocol.equals("TLSv1.1") || protocol.equals("TLSv1.2"))
            {
                return true;
            }
        }
        return false;
    }
}
