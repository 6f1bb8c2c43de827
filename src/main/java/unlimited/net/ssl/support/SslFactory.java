/*
 * Builds TLS contexts, client sockets and server sockets, and applies one process-wide cipher
 * suite policy to each server socket it creates. The policy lives in static fields guarded by a
 * shared lock: setAllowedCiphers installs an allow-list, and the first server socket records the
 * JVM's supported suites and, if no list was set, that socket's default enabled suites. Later
 * server sockets are limited to allowed suites the JVM supports, and creation returns null when
 * none remain. Restriction details are logged once, on the first server socket made after a list
 * is configured.
 */
package unlimited.net.ssl.support;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import unlimited.util.SystemInfo;

public class SslFactory {

    private static Logger   logger           = Logger.getLogger(SslFactory.class.getName());
    private static final Object lock = new Object();
    /**
     * Null until setAllowedCiphers runs or a server socket is created; afterwards it is the list
     * every later server socket is filtered against.
     */
    private static String[] allowedCiphers      = null;
    /**
     * Filled only from the first server socket and returned by getSupportedCiphers; filtering uses
     * each new socket's own supported list instead.
     */
    private static String[] supportedCiphers    = null;
    private static boolean  ciphersConfigured   = false;
    private static boolean  restrictionLogged   = false;

    static {
        // Runs once at class initialization, so the provider is registered before any context or
        // socket is made here; Security.addProvider appends it at the lowest preference.
        java.security.Provider provider = SystemInfo.createSecurityProvider();
        if (provider != null) {
            Security.addProvider(provider);
        }
    }

    
    public static SSLServerSocket createServerSocket(final int port, final SSLServerSocketFactory factory) throws Exception {
        
        ServerSocket socket = null;
        SSLServerSocket sslSocket = null;
        
        if (null != factory) {
            socket = factory.createServerSocket(port);
        }
        
        // Holding the lock keeps the reads and first-time fills of the shared cipher fields
        // consistent across concurrent socket creation and setAllowedCiphers.
        synchronized (lock) {
            
            if (null == supportedCiphers) {
                supportedCiphers = ((SSLServerSocket) socket).getSupportedCipherSuites();
            }

            logCiphers();
            
            // Once allowedCiphers is filled here with the default enabled suites, later calls take
            // the else branch and enable those same defaults.
            if (null == allowedCiphers) {            	
                // if no restrictions are specified, then default to the jvm defaults
                allowedCiphers = ((SSLServerSocket) socket).getEnabledCipherSuites();
            } 
            else {
                String[] filteredCiphers = filterCiphers(((SSLServerSocket) socket).getSupportedCipherSuites());
                
                // Null tells the caller that no allowed suite is usable on this JVM, so callers
                // must check for it.
                if (0 == filteredCiphers.length) return null;
                else
                    ((SSLServerSocket) socket).setEnabledCipherSuites(filteredCiphers);
            }

            sslSocket = (SSLServerSocket) socket;
            
        }
        
        return sslSocket;
        
    }
    
    
    /**
     * Same cipher handling as createServerSocket, but the socket is bound to the given address
     * with the given backlog; InetAddress.getByName throws UnknownHostException for a name it
     * cannot resolve.
     */
    public static SSLServerSocket createBoundServerSocket(final int port, final int backlog, final String address, final SSLServerSocketFactory factory) throws IOException, UnknownHostException {
        
        ServerSocket socket = null;
        SSLServerSocket sslSocket = null;
        
        if (null != factory) {
            socket = factory.createServerSocket(port, backlog, InetAddress.getByName(address));
        }
                
        synchronized (lock) {
            if (null == supportedCiphers) {
                supportedCiphers = ((SSLServerSocket) socket).getSupportedCipherSuites();
            }

            logCiphers();

            if (null == allowedCiphers) {
                // if no restrictions are specified, then default to the jvm defaults
                allowedCiphers = ((SSLServerSocket) socket).getEnabledCipherSuites();
            } 
            else {
                String[] filteredCiphers = filterCiphers(((SSLServerSocket) socket).getSupportedCipherSuites());
                
                if (0 == filteredCiphers.length) return null;
                else
                    ((SSLServerSocket) socket).setEnabledCipherSuites(filteredCiphers);
            }

            sslSocket = (SSLServerSocket) socket;
            
        }
        
        return sslSocket;
        
    }
    
    

    /**
     * Layers TLS over an already connected socket; autoClose true means closing the returned SSL
     * socket also closes the given one. A null factory yields null.
     */
    public static SSLSocket wrapSocket(Socket socket, String host, int port, 
            SSLSocketFactory factory) throws IOException {
        Socket sslSocket = null;
        
        if (null != factory)
            sslSocket = factory.createSocket(socket, host, port, true);

        return (SSLSocket) sslSocket;
    }

    /**
     * The plain TCP connection is opened first, so connect failures surface as IOException before
     * any TLS work.
     */
    public static SSLSocket createSocket(String host, 
            int port, SSLSocketFactory factory) throws IOException {
        return wrapSocket(new Socket(host, port), host, port, factory);
    }
    
    
    /**
     * Returns null only when TLS is unavailable, after printing the stack trace; a failing init
     * propagates KeyManagementException. Null managers or random let SSLContext.init fall back to
     * its defaults.
     */
    public static SSLContext createContext(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom sr) 
        throws KeyManagementException {
        
        SSLContext sslContext = null;
        
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, sr);
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        return sslContext;
        
    }
    
    /**
     * Null context gives null, which matters because createContext can return null.
     */
    public static SSLSocketFactory getSocketFactory(SSLContext context) {
        SSLSocketFactory factory = null;
        
        if (null != context)
            factory = context.getSocketFactory();
        
        return factory;
        
    }
    
    public static SSLServerSocketFactory getServerSocketFactory(SSLContext context) {
        SSLServerSocketFactory factory = null;
        
        if (null != context)
            factory = context.getServerSocketFactory();
        
        return factory;
        
    }

    /**
     * Copies each name into a new array so callers cannot alter the shared policy; null means no
     * list was set and no server socket was created yet.
     */
    public static String[] getAllowedCiphers() {
        String[] ciphers = null;

        synchronized (lock) {
            if (null == allowedCiphers) return null;

            ciphers = new String[allowedCiphers.length];

            for (int i = 0; i < allowedCiphers.length; i++)
                ciphers[i] = new String(allowedCiphers[i]);

            return ciphers;
        }
    }

    public static String[] getSupportedCiphers() {
        String[] ciphers = null;
        
        synchronized (lock) {
            if (null == supportedCiphers) return null;
            
            ciphers = new String[SslFactory.supportedCiphers.length];

            for (int i = 0; i < supportedCiphers.length; i++)
                ciphers[i] = new String(supportedCiphers[i]);

            return ciphers;
        }
    }

    /**
     * Affects only server sockets created afterwards; the flag arms one round of restriction
     * logging.
     */
    public static void setAllowedCiphers(String[] ciphers) throws Exception {

        synchronized (lock) {
            allowedCiphers = ciphers;
        }

        ciphersConfigured = true;

    }
    
    /**
     * Called under the lock by both server socket methods; prints the numbered allow-list only
     * after setAllowedCiphers has run, and only the first time.
     */
    private static void logCiphers() {
    	
        // log our ssl cipher restrictions
        if (ciphersConfigured && !restrictionLogged) {
            logger.info("SSL ciphers restricted by configuration.");
            
            for (int i = 0; i < allowedCiphers.length; i++)
                logger.info("SSL cipher enabled: (" + i + ") " + allowedCiphers[i]);
            
            restrictionLogged = true;
        }
        
    }

    /**
     * Keeps, in allow-list order, each allowed suite present in the given list and warns about
     * each absent one. Example: allowed {A, B, C} against given {B, C, D} yields {B, C} with a
     * warning for A. An empty result logs every available suite and returns an empty array.
     */
    private static String[] filterCiphers(String[] enabledCiphers) {

        LinkedList<String> ciphers = null;
        boolean      found   = false;
        
        ciphers = new LinkedList<>();

        for (int y = 0; y < allowedCiphers.length; y++) {
        
            found = false;
            
            // search for this cipher in the supported list
            for (int x = 0; x < enabledCiphers.length; x++) {
                if (allowedCiphers[y].equals(enabledCiphers[x])) {
                    found = true;
                    break;
                }
            }

            // add the found cipher to the list
            if (found)
                ciphers.addLast(allowedCiphers[y]);
            else
            	logger.warning("Cipher requested (" + allowedCiphers[y]+ ") was not found as a supported cipher.  Removing cipher from the list.");
            
        }

        if (ciphers.isEmpty()) {
            logger.severe("No ciphers listed are currently supported by the JVM.  Please revise the allowable ciphers in the configuration.");
            for (int y = 0; y < enabledCiphers.length; y++)
                logger.info("Available SSL cipher supported by JVM: (" + y + ") " + enabledCiphers[y]);
            return new String[0];
        }
        else {
            String[] filteredCiphers = new String[ciphers.size()];          

            for (int z = 0; z < ciphers.size(); z++) {
                filteredCiphers[z] = ciphers.get(z);
                
                // Kept suites are logged only when some were dropped; in the example 3 differs
                // from 2, so B and C are each logged.
                if (allowedCiphers.length != filteredCiphers.length)
                	 logger.info("SSL cipher supported and enabled: (" + z + ") " + filteredCiphers[z]);
            }
                               
            return filteredCiphers;
        }        
        
    }

}
