package com.fendelix.downloadlib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The pool never shrinks. Connections are closed and reused but never removed, so it holds at most
 * MAX_CONNECTIONS entries, all sharing one selector.
 */
public class NBConnectionManager
{
    private static final String LOG_TAG          = "NBConnectionManager";

    private static final int    MAX_CONNECTIONS  = 15;

    /* Fields */
    Selector                    selector         = null;

    /**
     * This is a scratch buffer shared by every probe in check(). Any bytes an idle channel
     * delivers are read into it.
     */
    ByteBuffer                  buffer           = ByteBuffer.allocate(4 /* byte */);

    LinkedList<NBConnection>    connectionPool   = null;

    /**
     * This is in milliseconds and is written only by check().
     */
    long                        idleTime         = 0;

    /* Dependencies */
    CacheConfig                 cacheConfig;

    /**
     * Creates object with specified dependencies.
     * 
     * @param cacheConfig
     */
    public NBConnectionManager(final CacheConfig cacheConfig)
    {
        this.cacheConfig = cacheConfig;
        this.connectionPool = new LinkedList<NBConnection>();

        // This is a JVM-wide system property, so it affects every socket in the process, not just
        // this pool.
        System.setProperty("java.net.preferIPv6Addresses", "false");

        // If opening fails, selector stays null. New connections then get a null selector, and
        // returnConnection skips re-registration.
        try {
            selector = Selector.open();
        } catch (IOException e) {
            // ignore exception while opening the selector
        }
    }

    /**
     * Either gets an existing connection from the pool or creates a new
     * connection but does not connect and does not send anything.
     * 
     * @param ip The ip address to which to connect.
     * @param port The port on the server to which to connect.
     * @param forceNewConnection If true, an idle connected connection to the
     *        same ip and port is not reused.
     * 
     * @return the connection, or null if the pool is full
     */
    @SuppressWarnings("resource")
	public NBConnection borrowConnection(String ip, int port, boolean forceNewConnection)
    {
        // This runs first so that timed-out or peer-closed entries are already closed and can be
        // picked by the second pass.
        check();

        boolean wrongIp = false;
        NBConnection bestConnection = null;

        /* First pass: look for an idle, connected connection to the same ip and port. */
        Iterator<NBConnection> itr = null;
        if (bestConnection == null && !forceNewConnection) {
            itr = connectionPool.iterator();
            while (itr.hasNext()) {
                NBConnection testConnection = itr.next();
                // Check with same server/port connections. Try to use connected connections.
                if (!testConnection.isInUse() && testConnection.isConnected() && testConnection.getIp() != null
                        && testConnection.getIp().equals(ip) && testConnection.getPort() == port) {
                    // There is no break, so when several connections match, the last one in pool
                    // order wins.
                    bestConnection = testConnection;
                }
            }
        }

        /* Second pass: pick an unused connection that is not connected,
         * closing it first if it is in the error state.
         */
        if (bestConnection == null) {
            itr = connectionPool.iterator();
            while (itr.hasNext()) {
                NBConnection testConnection = itr.next();
                if (!testConnection.isInUse()) {
                    // A state 7 connection is closed before reuse. A connection still open
                    // elsewhere is skipped here so it can stay reusable for its own host.
                    if (testConnection.getState() == NBConnection.STATE_ERROR) {
                        testConnection.closeConnection();
                    }
                    else if (testConnection.isConnected()) {
                        continue;
                    }
                    bestConnection = testConnection;
                }
            }
        }

        /* Last call: Search for unused connections. Pick one. */
        if (bestConnection == null) {
            // This pass can only find connections still open to another host. wrongIp makes sure
            // such a connection is closed before init.
            itr = connectionPool.iterator();
            while (itr.hasNext()) {
                NBConnection testConnection = itr.next();
                if (!testConnection.isInUse()) {
                    bestConnection = testConnection;
                    wrongIp = true;
                }
            }
        }

        if (bestConnection == null) {
            // When all 15 pooled connections are in use, this returns null and callers must handle
            // it.
            if (connectionPool.size() >= MAX_CONNECTIONS) {
                return null;
            }

            bestConnection = new NBConnection(selector, cacheConfig);

            connectionPool.add(bestConnection);
        }

        bestConnection.setInUse(true);

        if (wrongIp) {
            bestConnection.closeConnection();
        }

        // This runs for every borrowed connection, whether reused or newly created.
        bestConnection.init();

        return bestConnection;
    }

    /**
     * Gets a nonbusy connection from the pool or creates a new one.
     * 
     * @param ip The IP address to which to connect
     * @param port The port on the server to which to connect.
     * 
     * @return the connection.
     */
    public NBConnection borrowConnection(String ip, int port)
    {
        // An idle open connection to the same ip and port is reused when one exists.
        return borrowConnection(ip, port, false);
    }

    /**
     * After someone is finished with a connection, it must be returned so that
     * someone else can use it.
     * 
     * @param connection
     */
    public void returnConnection(NBConnection connection)
    {
        // Connections in state 7 or 6 are closed. Other connections stay open for reuse, and
        // registering with interest ops 0 stops the selector reporting events for them while idle.
        if (connection.getState() == NBConnection.STATE_ERROR
                || connection.getState() == NBConnection.STATE_FINISHED_CLOSE) {
            connection.closeConnection();
        }
        else if (connection.getSocketChannel() != null && selector != null) {
            try {
                connection.getSocketChannel().register(selector, 0);
            } catch (ClosedChannelException e) {
            } catch (IllegalSelectorException e) {
            }
        }

        // The in-use flag is cleared before cleanup, on every path including the closing one.
        connection.setInUse(false);
        connection.cleanup();
    }

    /**
     * takes in a Socket Channel, finds the corresponding connection and closes
     * it if it is not in use.
     * 
     * @param channel The SocketChannel of the connection to be dropped.
     */
    public void dropConnectionIfNotInUse(SocketChannel channel)
    {
        // A matching connection is only closed, not removed, so it stays in the pool for later
        // reuse.
        Iterator<NBConnection> itr = connectionPool.iterator();

        while (itr.hasNext())
        {
            NBConnection testConnection = itr.next();
            if (testConnection.getSocketChannel() != null
                    && testConnection.getSocketChannel().equals(channel)
                    && !testConnection.isInUse()) {
                testConnection.closeConnection();
            }
        }
    }

    /**
     * Closes timed out, idle or broken connections and updates the idle time.
     * 
     * @return true if any connection was closed
     */
    public boolean check()
    {
        // A connection is closed after being idle longer than getDropIdleConnectionsAfter seconds,
        // even if it is in use. An in-use connection is also closed after getDefaultTimeout
        // seconds, or after its own getTimeout seconds when that is above 0. Example: with 30 s
        // and now = 100000, the cutoff is 70000, so a connection last active at 65000 is closed.
        Iterator<NBConnection> itr = connectionPool.iterator();
        boolean somethingHappened = false;
        long now = System.currentTimeMillis();
        long maxTimestampOfLastAction = 0;

        while (itr.hasNext()) {
            NBConnection testConnection = itr.next();

            if ((testConnection.isConnected() // hanging connection timeouts
            && testConnection.getTimestampOfLastAction() < (now - cacheConfig
                                                                    .getDropIdleConnectionsAfter() * 1000))
                    // connection has been waiting for response for too long
                    || (testConnection.isInUse() && testConnection.getTimeout() <= 0
                            && testConnection.getTimestampOfLastAction() < now
                                                                                                 - cacheConfig
                                                                                                             .getDefaultTimeout()
                                                                                                 * 1000)
                    // custom timeout set for the connection
                    || ((testConnection.isInUse()) && (testConnection.getTimeout() > 0) && (testConnection
                                                                                                          .getTimestampOfLastAction() < (now - (testConnection
                                                                                                                                                              .getTimeout() * 1000))))) {
                // Only in-use connections not already in state 0, 6 or 7 get error 2 and state 7,
                // so the borrower can see the forced close.
                if (testConnection.isInUse()
                        && testConnection.getState() != NBConnection.STATE_NONE
                        && testConnection.getState() != NBConnection.STATE_ERROR
                        && testConnection.getState() != NBConnection.STATE_FINISHED_CLOSE) {
                    testConnection.setError(NBConnection.ERROR_TIMEOUT);
                    testConnection.setState(NBConnection.STATE_ERROR);
                }
                testConnection.closeConnection();
                somethingHappened = true;
            }

            if (!testConnection.isInUse()) {
                // Check whether the peer closed the idle connection
                if (testConnection.getState() == NBConnection.STATE_FINISHED_KEEPALIVE
                        && testConnection.getSocketChannel() != null) {
                    try {
                        // A read result of -1 means the peer closed its end. An IOException is
                        // handled the same way.
                        buffer.clear();
                        if (testConnection.getSocketChannel().read(buffer) == -1) {
                            testConnection.closeConnection();
                            somethingHappened = true;
                        }
                    } catch (IOException e) {
                        testConnection.closeConnection();
                        somethingHappened = true;
                    }
                }

                // A connection left in state 5 without a connection is closed and moved to state
                // 6.
                if (testConnection.getState() == NBConnection.STATE_FINISHED_KEEPALIVE
                        && !testConnection.isConnected()) {
                    testConnection.closeConnection();
                    testConnection.setState(NBConnection.STATE_FINISHED_CLOSE);
                    somethingHappened = true;
                }
            }

            // Only in-use connections count. With none in use and nothing closed, idleTime keeps
            // its previous value.
            if (testConnection.isInUse()) {
                maxTimestampOfLastAction = Math.max(maxTimestampOfLastAction,
                        testConnection.getTimestampOfLastAction());
            }
        }

        // Example: if the newest in-use action was at 95000 and now is 100000, idleTime becomes
        // 5000. Closing anything resets it to 0.
        if (somethingHappened) {
            idleTime = 0;
        }
        else if (maxTimestampOfLastAction > 0) {
            idleTime = now - maxTimestampOfLastAction;
        }

        return somethingHappened;
    }

    public boolean hasUnusedOpenConnections()
    {
        Iterator<NBConnection> itr = connectionPool.iterator();

        while (itr.hasNext())
        {
            NBConnection testConnection = itr.next();
            if (!testConnection.isInUse() && testConnection.isConnected()) {
                return true;
            }
        }

        return false;
    }

    public Selector getSelector()
    {
        return selector;
    }

    /**
     * This compares by identity. A null channel returns the first pooled connection that has no
     * channel.
     */
    public NBConnection getConnection(SocketChannel channel)
    {
        Iterator<NBConnection> itr = connectionPool.iterator();

        while (itr.hasNext())
        {
            NBConnection testConnection = itr.next();
            if (testConnection.getSocketChannel() == channel) {
                return testConnection;
            }
        }

        return null;
    }

    /**
     * A new list is built on each call, so changing it does not touch the pool.
     */
    public List<NBConnection> getActiveConnections()
    {
        LinkedList<NBConnection> activeConnections = new LinkedList<NBConnection>();

        for (NBConnection testConnection : connectionPool)
        {
            if (testConnection.isInUse()) {
                activeConnections.add(testConnection);
            }
        }

        return activeConnections;
    }

    public long getIdleTime()
    {
        return idleTime;
    }

}
