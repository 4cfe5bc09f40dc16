package org.xx.armory.commons;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities for managing {@link javax.management.MBeanServer MBeanServer}.
 */
public final class MBeanUtils {
    private MBeanUtils() {
        // disable external instantiation
    }

    private static String createObjectName(final String domain, final String type, final String name) {
        // The domain is trimmed so surrounding whitespace does not reach the ObjectName.
        final String d = Validators.notBlank(domain, "domain").trim();

        String t = StringUtils.trimToEmpty(type);
        String n = StringUtils.trimToEmpty(name);
        // An ObjectName needs at least one key property, so at least one of type and name must be
        // present.
        if (t.isEmpty() && n.isEmpty()) {
            throw new IllegalArgumentException("type and name cannot be null or empty both");
        }

        final StringBuilder result = new StringBuilder();
        result.append(d).append(':');

        if (!t.isEmpty()) {
            result.append("type=").append(t).append(',');
        }
        if (!n.isEmpty()) {
            result.append("name=").append(n);
        }

        // Drops the trailing comma left when only a type is given, for example "d:type=t," becomes
        // "d:type=t".
        final int lastPos = result.length() - 1;
        if (result.charAt(lastPos) == ',') {
            result.deleteCharAt(lastPos);
        }

        return result.toString();
    }

    /**
     * Registers to the platform MBean Server a bean having its type, name, values.
     *
     * @param bean
     *     an MXBean object to register, cannot be null.
     * @param domain
     *     domain part of the bean.
     * @param type
     *     type part of the bean, may be empty, but either type or name should be not blank.
     * @param name
     *     name part of the bean, may be empty, but either type or name should be not blank.
     *
     * @throws IllegalArgumentException
     *     the bean parameter is {@code null}; or type and name are both {@code null} or blank.
     * @throws IllegalStateException
     *     the MXBean could not be registered.
     */
    public static void registerMBean(
            final Object bean,
            final String domain,
            final String type,
            final String name) {
        Validators.notNull(bean, "bean");

        try {
            final String objectName = createObjectName(domain, type, name);
            // Values are not quoted, so characters such as ',', '=' or ':' in type or name make
            // ObjectName throw MalformedObjectNameException, which is rethrown as
            // IllegalStateException.
            ManagementFactory.getPlatformMBeanServer().registerMBean(bean, new ObjectName(objectName));
        } catch (JMException ex) {
            throw new IllegalStateException("cannot register MBean: domain=" + domain + ",type=" + type + ",name=" + name, ex);
        }
    }

    /**
     * Unregisters from the platform MBean Server a Bean having its type, name, values.
     *
     * @param domain
     *     domain part of the bean.
     * @param type
     *     type part of the bean, may be empty.
     * @param name
     *     name part of the bean, cannot be blank.
     *
     * @throws IllegalArgumentException
     *     the name is null or blank.
     * @throws IllegalStateException
     *     the MXBean could not be unregistered.
     */
    public static void unregisterMBean(
            final String domain,
            String type,
            String name) {
        type = StringUtils.trimToEmpty(type);
        // Unlike registerMBean, a blank name is rejected here even when a type is given.
        name = Validators.notBlank(name, "name").trim();

        try {
            final String objectName = createObjectName(domain, type, name);
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(objectName));
        } catch (JMException ex) {
            throw new IllegalStateException("cannot unregister MBean: domain=" + domain + ",type=" + type + ",name=" + name, ex);
        }
    }
}
