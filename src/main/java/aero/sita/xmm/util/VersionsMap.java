package aero.sita.xmm.util;

import aero.sita.xmm.BaseXMMTransaction;
import aero.sita.xmm.XMMVersion;
import aero.sita.xmm.exceptions.InvalidXMMTransactionException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Wraps a sorted map so that a given XMMVersion's getMinorNumber() method returning -1 (nothing specific has been specified) and calling getTransaction(version)
 * will return the highest version for that major version. If version.getMinorNumber() != -1 and version.getHotfixNumber() == -1, calling getTransaction(version)
 * will give you the highest hotfix version if multiple exist. Providing the specific major, minor and hotfix version will return that version if it exists or throw
 * InvalidXMMTransactionException if not.
 */
public class VersionsMap<K extends XMMVersion, V extends BaseXMMTransaction> implements Map<K, V> {

    private static final String INVALID_KEY_TYPE_ERROR = "key is not of class aero.sita.xmm.XMMVersion";
    private static final String INVALID_VALUE_TYPE_ERROR = "value is not of class aero.sita.xmm.BaseXMMTransaction";

    /**
     * The TreeMap has no comparator, so keys are ordered by XMMVersion's natural ordering. They
     * are held as XMMVersion so the plain XMMVersion bounds used with subMap below compare against
     * them.
     */
    private SortedMap<XMMVersion, V> map;

    public VersionsMap() {
        map = new TreeMap<XMMVersion, V>();
    }

    /**
     * gets XMMTransaction with given XMMVersion. If version is null, the highest version will be returned.
     * If only major version is specified, the highest version for that major is returned. If major and minor are specified,
     * the highest hotfix will be used. If all are specified, the exact version will be returned if it exists.
     *
     * @param version
     * @return matching version or throws InvalidXMMException
     * @throws InvalidXMMTransactionException
     */
    public V getTransaction(XMMVersion version) throws InvalidXMMTransactionException {
        // cater for null
        if (version == null) {
            return getTransaction();
        }

        // minor not specified
        if (version.getMinorNumber() == -1) {
            // Minor is checked before hotfix, so a version whose minor is -1 resolves by major
            // alone, whatever its hotfix is.
            return getTransaction(version.getMajorNumber());
        }

        // minor specified, but not hotfix
        else if (version.getHotfixNumber() == -1) {
            return getTransaction(version.getMajorNumber(), version.getMinorNumber());
        }

        // all values specified
        else if (map.containsKey(version)) {
            // With all three parts set there is no nearest match; the key must be present exactly.
            return map.get(version);
        } else {
            throw new InvalidXMMTransactionException("No transaction with version " + version);
        }
    }

    /**
     * gets highest transaction
     *
     * @return highest transaction or throws InvalidXMMException
     * @throws InvalidXMMTransactionException
     */
    public V getTransaction() throws InvalidXMMTransactionException {

        // subMap includes the lower bound and excludes the upper one. Only keys ordered from
        // XMMVersion(1) up to, but not including, the max version are considered, and lastKey is
        // the greatest of them.
        XMMVersion minVersion = new XMMVersion(1);
        XMMVersion maxVersion = new XMMVersion(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        SortedMap<XMMVersion, V> segment = map.subMap(minVersion, maxVersion);

        if (segment.size() != 0) {
            return map.get(segment.lastKey());
        } else {
            throw new InvalidXMMTransactionException("No transactions in map");
        }
    }

    /**
     * gets XMMTransaction with given major version. The highest minor and hotfix are used.
     *
     * @param major
     * @return matching version or throws InvalidXMMException
     * @throws InvalidXMMTransactionException
     */
    public V getTransaction(int major) throws InvalidXMMTransactionException {

        // Same half-open range, limited to this major; lastKey is the greatest key in it.
        XMMVersion minVersion = new XMMVersion(major);
        XMMVersion maxVersion = new XMMVersion(major, Integer.MAX_VALUE, Integer.MAX_VALUE);
        SortedMap<XMMVersion, V> segment = map.subMap(minVersion, maxVersion);

        if (segment.size() != 0) {
            return map.get(segment.lastKey());
        } else {
            throw new InvalidXMMTransactionException("No transaction with major version " + major);
        }
    }

    /**
     * gets XMMTransaction with given major and minor version. The highest hotfix for the minor is used.
     *
     * @param major
     * @return matching version or throws InvalidXMMException
     * @throws InvalidXMMTransactionException
     */
    public V getTransaction(int major, int minor) throws InvalidXMMTransactionException {

        // Same half-open range, limited to this major and minor.
        XMMVersion minVersion = new XMMVersion(major, minor);
        XMMVersion maxVersion = new XMMVersion(major, minor, Integer.MAX_VALUE);
        SortedMap<XMMVersion, V> segment = map.subMap(minVersion, maxVersion);

        if (segment.size() != 0) {
            return map.get(segment.lastKey());
        } else {
            throw new InvalidXMMTransactionException(
                    "No transaction with major version " + major + " and minor version " + minor + ".");
        }
    }

    /**
     * gets XMMTransaction with given major, minor and hotfix version.
     *
     * @param major
     * @return matching version or throws InvalidXMMException
     * @throws InvalidXMMTransactionException
     */
    public V getTransaction(int major, int minor, int hotfix) throws InvalidXMMTransactionException {

        // Passing -1 for minor or hotfix routes to the broader lookups in
        // getTransaction(XMMVersion) instead of an exact match.
        return getTransaction(new XMMVersion(major, minor, hotfix));
    }

    /**
     * gets XMMTransaction with given int[] version. A single parameter is considered a major version with no minor,
     * two or three parameters are considered major and minor and major, minor and hotfix respectively.
     *
     * @param version
     * @return matching version or throws InvalidXMMException
     * @throws InvalidXMMTransactionException
     */
    public V getTransaction(int[] version) throws InvalidXMMTransactionException {

        return getTransaction(new XMMVersion(version));
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        // Unlike a plain Map, a key that is not an XMMVersion, null included, raises
        // IllegalArgumentException instead of returning false. get and remove apply the same rule.
        if (key instanceof XMMVersion) {
            return map.containsKey(key);
        } else {
            throw new IllegalArgumentException(INVALID_KEY_TYPE_ERROR);
        }
    }

    @Override
    public boolean containsValue(Object value) {
        // A value that is not a BaseXMMTransaction, null included, raises
        // IllegalArgumentException.
        if (value instanceof BaseXMMTransaction) {
            return map.containsValue(value);
        } else {
            throw new IllegalArgumentException(INVALID_VALUE_TYPE_ERROR);
        }
    }

    @Override
    public V get(Object key) {
        if (key instanceof XMMVersion) {
            return map.get(key);
        } else {
            throw new IllegalArgumentException(INVALID_KEY_TYPE_ERROR);
        }
    }

    @Override
    public V put(K key, V value) {
        // Goes straight to the TreeMap. An existing version is replaced and its previous value is
        // returned; a null key fails there under natural ordering.
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        if (key instanceof XMMVersion) {
            return map.remove(key);
        } else {
            throw new IllegalArgumentException(INVALID_KEY_TYPE_ERROR);
        }
    }

    @Override
    public void putAll(Map< ? extends K, ? extends V> m) {
        map.putAll(m);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<K> keySet() {
        // unchecked cast: keys are stored as XMMVersion but were all added as K
        return (Set<K>) map.keySet();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<java.util.Map.Entry<K, V>> entrySet() {
        // Adding to or removing from the returned set leaves the map unchanged, and a HashSet does
        // not keep version order.
        Set<java.util.Map.Entry<K, V>> newSet = new HashSet<java.util.Map.Entry<K, V>>();
        for (Entry<XMMVersion, V> e : map.entrySet()) {
            newSet.add((Entry<K, V>) e);
        }
        return newSet;
    }

    @Override
    public String toString() {
        // With at least one key, "[ A, B, " has its last comma deleted at length - 2, giving "[ A,
        // B ]". An empty map gives "[ ]".
        StringBuilder details = new StringBuilder();
        details.append("[ ");
        for (XMMVersion version : map.keySet()) {
            details.append(version).append(", ");
        }
        if (!map.isEmpty()) {
            details.deleteCharAt(details.length() - 2);
        }
        details.append("]");
        return details.toString();
    }
}
