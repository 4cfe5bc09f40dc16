package org.xx.armory.db.impl;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.Validators;

/**
 * A simple data source.
 * <ul>
 * <li>
 * Connection count is limited to 3.
 * </li>
 * </ul>
 *
 */
public final class SimpleDataSource extends AbstractLifeCycle implements DataSource {
    /** 连接池大小. */
    private static final int DEFAULT_POOL_SIZE = 3;
    /**
     * Logger instances are per data source; warnings about connections still in use at dispose are
     * written here.
     */
    private final Logger logger = LoggerFactory.getLogger(SimpleDataSource.class);
    private String driverClassName = "";
    private String username = "";
    private String password = "";
    private String url = "";
    private PrintWriter logWriter;
    private BlockingQueue<SimpleConnectionProxy> pool = null;
    private Collection<SimpleConnectionProxy> roster;
    private final int maxPoolSize;

    /** Creates an instance. */
    public SimpleDataSource() {
        this.maxPoolSize = DEFAULT_POOL_SIZE;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xx.armory.commons.LifeCycle#initialize()
     */
    @Override
    public void initialize() throws Exception {
        super.initialize();
        // The driver class must be loaded before any proxy is created; initialize fails with
        // ClassNotFoundException if setDriverClassName was never called, since the name is then
        // empty.
        initDriver();
        // Proxies are built into a temporary list so the roster and the queue start with the same
        // three objects; the roster keeps every proxy for dispose even while some are checked out
        // of the queue.
        Collection<SimpleConnectionProxy> tmp = new ArrayList<SimpleConnectionProxy>(this.maxPoolSize);
        for (int i = 0; i < this.maxPoolSize; i++) {
            tmp.add(new SimpleConnectionProxy(this));
        }
        this.roster = new ArrayList<SimpleConnectionProxy>(tmp);
        // The queue's capacity equals the pool size, so restoring a proxy can never exceed it;
        // fairness is off, so waiting threads are not served in arrival order.
        this.pool = new ArrayBlockingQueue<SimpleConnectionProxy>(this.maxPoolSize, false, tmp);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xx.armory.commons.LifeCycle#dispose()
     */
    @Override
    public void dispose() throws Exception {
        // Every proxy is shut down, including ones still held by callers; those are only logged,
        // not waited for.
        for (SimpleConnectionProxy proxy : this.roster) {
            if (!proxy.isFree()) {
                this.logger.warn("{} is not free!", proxy);
            }
            proxy.shutdown();
        }
    }

    /**
     * Returns the driver class name.
     *
     * @return driver class name
     * @see #setDriverClassName(String)
     */
    public String getDriverClassName() {
        return this.driverClassName;
    }

    /**
     * Sets the driver class name.
     *
     * @param driverClassName
     *            driver class name
     * @see #getDriverClassName()
     */
    public void setDriverClassName(String driverClassName) {
        // Driver name is trimmed, but the url below is stored untrimmed after the blank check.
        this.driverClassName = Validators.notBlank(driverClassName, "driverClassName").trim();
    }

    /**
     * Returns the user name.
     *
     * @return user name
     * @see #setUsername(String)
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Sets the user name.
     *
     * @param username
     *            user name
     * @see #getUsername()
     */
    public void setUsername(String username) {
        // Null or whitespace becomes an empty user name.
        this.username = StringUtils.trimToEmpty(username);
    }

    /**
     * Returns the password.
     *
     * @return password
     * @see #setPassword(String)
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Sets the password.
     *
     * @param password
     *            password
     * @see #getPassword()
     */
    public void setPassword(String password) {
        this.password = StringUtils.trimToEmpty(password);
    }

    /**
     * Returns the JDBC url.
     *
     * @return JDBC url
     * @see #setUrl(String)
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Sets the JDBC url.
     *
     * @param url
     *            JDBC url
     * @see #getUrl()
     */
    public void setUrl(String url) {
        this.url = Validators.notBlank(url, "url");
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.sql.CommonDataSource#getLogWriter()
     */
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return this.logWriter;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.sql.CommonDataSource#setLogWriter(java.io.PrintWriter)
     */
    @Override
    public void setLogWriter(PrintWriter logWriter) throws SQLException {
        this.logWriter = logWriter;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    @Override
    public <T> T unwrap(Class<T> clazz) throws SQLException {
        throw new SQLException(SimpleDataSource.class.getCanonicalName() + " is not a wrapper.");
    }

    /*
     * (non-Javadoc)
     *
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    @Override
    public boolean isWrapperFor(Class<?> clazz) throws SQLException {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.sql.DataSource#getConnection()
     */
    @Override
    public Connection getConnection() throws SQLException {
        try {
            // Blocks with no timeout until a proxy is restored, so a fourth concurrent caller
            // waits until one of the three is returned.
            SimpleConnectionProxy proxy = this.pool.take();
            // A proxy in the queue must be marked free; a busy one here means it was offered twice
            // or restored without being released.
            if (!proxy.isFree()) {
                throw new IllegalStateException(proxy + " is not free");
            }
            // The proxy is tested before it is marked busy; if the test throws, the proxy goes
            // back to the queue, still free.
            try {
                proxy.test();
            } catch (SQLException ex) {
                this.pool.offer(proxy);
                throw ex;
            }
            proxy.setFree(false);
            return proxy;
        }
        catch (InterruptedException ex) {
            // Interruption while waiting is surfaced as SQLException so callers only handle the
            // DataSource contract exception; the thread keeps its interrupt status.
            Thread.currentThread().interrupt();
            throw new SQLException("cannot cate connection", ex);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        throw new UnsupportedOperationException("use getConnection() instead");
    }

    /**
     * Returns a connection to pool.
     *
     * @param proxy
     *            connection proxy
     */
    void restoreConnection(SimpleConnectionProxy proxy) {
        Validators.notNull(proxy, "proxy");
        // Marking free happens before the offer so a thread taken from the queue never sees a busy
        // proxy.
        proxy.setFree(true);
        // offer cannot fail for proxies of this pool because the queue's capacity equals the
        // roster size.
        this.pool.offer(proxy);
    }

    private void initDriver() throws ClassNotFoundException {
        Class.forName(this.driverClassName);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getDriverClassName() + "{url=" + getUrl() + ",username=" + getUsername() + "}";
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        throw new UnsupportedOperationException("not supported by BasicDataSource");
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setLoginTimeout(int timeout) throws SQLException {
        throw new UnsupportedOperationException("not supported by BasicDataSource");
    }
}
