/*
 * Keeps one continuous query notification registration per distinct query for a schema, sharing
 * each registered listener among websocket sessions. Live queries sit in activeQueries; any
 * removal there parks the entry in waitingQueries for five minutes so a returning client can reuse
 * it without registering again. When a parked entry leaves with no clients and is not active
 * again, the query is unregistered and emptyCallback receives the schema. Every public method
 * works under one lock, and Guava runs removal listeners synchronously, so the moves between
 * caches happen inside that lock.
 */
package oracle.dbtools.websocket.cqn;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.websocket.Session;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;

public class QueryRegistrations {

    /**
     * Runs for every removal from activeQueries, whatever the cause, including invalidateAll
     * during cleanUp.
     */
    private class ActiveRemoval implements RemovalListener<QueryInfo, QueryListener> {

        @Override
        public void onRemoval(RemovalNotification<QueryInfo, QueryListener> notification) {
            log.info("active query: " + notification.getCause().toString());
            final QueryInfo query = notification.getKey();
            final QueryListener listener = notification.getValue();
            // Putting a key already waiting overwrites it, so WaitingRemoval sees cause REPLACED
            // for the old value and leaves it registered.
            waitingQueries.put(query, listener);
            // Guava evicts expired entries only during later cache activity. This task forces the
            // expired waiting entries out, and so runs WaitingRemoval, even if the cache stays idle;
            // an entry parked again since then has not expired and stays.
            scheduler.schedule(() -> {
                expireWaitingQuery();
            }, 5, TimeUnit.MINUTES);
        }
    }

    /**
     * Decides whether a listener leaving waitingQueries is unregistered. For example, if a client
     * leaves at minute 0 and nobody returns, the entry expires at minute 5 and is unregistered. If
     * get() reloads it into activeQueries at minute 2, expiry at minute 5 finds it active again
     * and keeps it.
     */
    private class WaitingRemoval implements RemovalListener<QueryInfo, QueryListener> {

        @Override
        public void onRemoval(RemovalNotification<QueryInfo, QueryListener> notification) {
            log.info("waiting query: " + notification.getCause().toString());
            final QueryListener listener = notification.getValue();
            final BroadcastService service = listener.getBroadcastService();
            // either an empty listener that is not active again or a force clean
            if ((service.isEmpty() &&
                    !notification.getCause().equals(RemovalCause.REPLACED) &&
                    activeQueries.getIfPresent(notification.getKey()) != listener) ||
                    forceClean) {
                try {
                    registrar.unregisterQuery(QueryRegistrations.this::getConnection, listener);
                    // Runs only after a successful unregister; a failure is logged and the
                    // callback is skipped.
                    emptyCallback.accept(schema);
                } catch (SQLException e) {
                    log.warning("Failed to unregisterQuery\n" + e);
                }
            }
        }
    }

    private final String schema;
    private final JDBCDataSource dataSource;
    private final Log log;
    private final Consumer<String> emptyCallback;

    private final Lock lock;
    /**
     * Set only inside cleanUp while the lock is held, so WaitingRemoval unregisters every entry
     * regardless of its clients.
     */
    private boolean forceClean = false;

    private final Cache<QueryInfo, QueryListener> activeQueries;
    private final Cache<QueryInfo, QueryListener> waitingQueries;

    private final CQNPullRegistration registrar;
    private final ScheduledExecutorService scheduler;

    public String getSchema() {
        return schema;
    }


    /**
     * Passed to the registrar as a connection source, so a failure there surfaces as an unchecked
     * exception instead of SQLException.
     */
    public Connection getConnection() {
        try {
            return dataSource.getConnectionByAlias(getSchema());
        } catch (SQLException e) {
            log.severe("Cannot get new connection for schema alias: " + getSchema());
            throw new RuntimeException(e);
        }
    }

    QueryRegistrations(String schema, JDBCDataSource dataSource, Log log,
                       CQNPullRegistration registrar, Consumer<String>  emptyCallback) {
        this.log = log;
        this.lock = new ReentrantLock();
        this.registrar = registrar;
        this.schema = schema;
        this.dataSource = dataSource;
        this.emptyCallback = emptyCallback;

        activeQueries = CacheBuilder
                .newBuilder()
                .initialCapacity(6)
                .removalListener(new ActiveRemoval())
                .build();
        // Only waitingQueries expires; activeQueries entries leave only through explicit
        // invalidation.
        waitingQueries = CacheBuilder
                .newBuilder()
                .initialCapacity(6)
                .expireAfterWrite(Duration.ofMinutes(5))
                .removalListener(new WaitingRemoval())
                .build();
        // Single thread, used only for the delayed expiry sweeps; cleanUp shuts it down.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();

    }

    public QueryListener get(QueryInfo query) throws ExecutionException {
        lock.lock();
        try {
            return getOrRegister(query);
        } finally {
            lock.unlock();
        }
    }

    public QueryListener registerClient(QueryInfo query, Session session) throws ExecutionException {
        lock.lock();
        try {
            QueryListener listener = getOrRegister(query);
            listener.getBroadcastService().registerClient(session);
            // Removal here has cause EXPLICIT, and the listener now has a client, so it is not
            // unregistered.
            waitingQueries.invalidate(query);//make sure not on wainting
            return listener;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false when the query is not active. Emptying the last client parks the listener
     * rather than unregistering it.
     */
    public boolean removeClient(QueryInfo query, Session session) {
        lock.lock();
        try {
            QueryListener listener = activeQueries.getIfPresent(query);
            if (listener == null) {
                return false;
            }
            BroadcastService service = listener.getBroadcastService();
            service.removeClient(session);
            if (service.isEmpty()) {
                activeQueries.invalidate(query);
            }
            return true;
        } finally {
            lock.unlock();
        }
    }


    public void invalidate(QueryInfo query) {
        lock.lock();
        try {
            activeQueries.invalidate(query);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Must be the last call on this object, because the scheduler cannot be restarted.
     */
    public void cleanUp() {
        // end of the road please don't add more work to do than has to be done.
        lock.lock();
        forceClean = true;
        try {
            // Active entries go first: each one is parked in waitingQueries, so the next line
            // unregisters it as well.
            activeQueries.invalidateAll();
            waitingQueries.invalidateAll();
        } catch (Exception e) {
            log.warning(schema + " :: CQN CleanUp Error!");
            log.warning(e);
        } finally {
            try {
                // Drops the pending sweeps scheduled by ActiveRemoval, including those just queued
                // by invalidateAll.
                scheduler.shutdownNow();
            } catch (SecurityException e) {
                log.warning(schema + " :: CQN Scheduler CleanUp Error!");
                log.warning(e);
            } finally {
                forceClean = false;
                lock.unlock();
            }
        }
    }

    /**
     * Expired waiting entries not yet swept may still count toward the sizes.
     */
    public boolean isEmpty() {
        lock.lock();
        try {
            return waitingQueries.size() == 0 && activeQueries.size() == 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callers must hold the lock. The loader runs only when the query is not active, reusing a
     * waiting listener before registering a new one.
     */
    private QueryListener getOrRegister(QueryInfo query) throws ExecutionException {
        return activeQueries.get(query, () -> {
            QueryListener listener = waitingQueries.getIfPresent(query);
            if (listener != null) {
                return listener;
            }

            // The callback lets the registration ask for its own eviction through
            // invalidateIfEmpty.
            return registrar.registerQuery(
                    this::getConnection,
                    query,
                    qListener -> invalidateIfEmpty(query, qListener));
        });
    }

    private void invalidateIfEmpty(QueryInfo query, QueryListener listener) {
        // need this to make sure no race condition that deletes a listener that
        // has just been requested and about to get a connection
        lock.lock();
        try {
            // Ignores a listener that has since been replaced for this query, so a stale callback
            // cannot evict a newer registration.
            if (activeQueries.getIfPresent(query) != listener){
                return;
            }
            if (listener.getBroadcastService().isEmpty()) {
                activeQueries.invalidate(query);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Guava's cleanUp drops only entries already past their five-minute write time, firing
     * WaitingRemoval with cause EXPIRED.
     */
    private void expireWaitingQuery() {
        lock.lock();
        try {
            waitingQueries.cleanUp();
        } finally {
            lock.unlock();
        }

    }
}
