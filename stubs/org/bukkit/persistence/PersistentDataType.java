package org.bukkit.persistence;

/** Stand-in for the server API's PersistentDataType: the type of a stored value. */
public record PersistentDataType<T>(Class<T> type) {

    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
}
