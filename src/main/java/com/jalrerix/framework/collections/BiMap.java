package com.jalrerix.framework.collections;

import java.util.HashMap;
import java.util.Objects;

/**
 * A HashMap that also keeps a value-to-key map, filled only through put.
 */
public class BiMap<K, V> extends HashMap<K, V> {
    private int capacity = 4;     // Initial capacity
    private HashMap<V, K> inverse = new HashMap<>(this.capacity);

    public BiMap() {}

    public BiMap(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    public HashMap<V, K> inverse() {
        return inverse;
    }

    @Override
    public V put(K key, V value) {
        // Writes the inverse first; a repeated value keeps only its latest key there, and the
        // value this key held before no longer maps back to it.
        if (Objects.equals(inverse.get(get(key)), key)) inverse.remove(get(key));
        inverse.put(value, key);
        return super.put(key, value);
    }
}
