package aero.sita.xmm.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A Map that hands every call to the map it wraps, a HashMap unless one is given. computeIfAbsent
 * and merge go to the wrapped map too, so a wrapped concurrent map keeps them atomic.
 */
public class SIPMap<K, V> implements Map<K, V> {

	private final Map<K, V> map;

	/**
	 * The default backing map is a HashMap, so it is not safe for concurrent use.
	 */
	public SIPMap() {
		this(new HashMap<K, V>());
	}

	/**
	 * The given map is used as is, not copied, so changes made through either one show in both. A
	 * null map fails on the first call, not here.
	 */
	public SIPMap(Map<K, V> map) {
		this.map = map;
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
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public V put(K key, V value) {
		return map.put(key, value);
	}

	@Override
	public V remove(Object key) {
		return map.remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		map.putAll(m);
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Set<K> keySet() {
		return map.keySet();
	}

	@Override
	public Collection<V> values() {
		return map.values();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return map.entrySet();
	}

	/**
	 * Forwarded so the wrapped map's own version runs, not Map's default get-then-put. Other
	 * default methods, such as compute and putIfAbsent, still use Map's default code over get and
	 * put.
	 */
	@Override
	public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
		return map.computeIfAbsent(key, mappingFunction);
	}

	/**
	 * Forwarded for the same reason, so a concurrent wrapped map merges atomically.
	 */
	@Override
	public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
		return map.merge(key, value, remappingFunction);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
