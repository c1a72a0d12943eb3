// Stand-in for the Paper API: a namespaced key such as minecraft:stone.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public String getKey() { return key; }

    @Override
    public String toString() { return namespace + ":" + key; }
}
