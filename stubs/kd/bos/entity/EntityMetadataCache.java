package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** Registers an entity (or an entry, named "entity.entry") and its table alias; what the platform's designer does. */
    public static MainEntityType define(String name, String alias, String... props) {
        MainEntityType t = new MainEntityType(name, alias, props);
        TYPES.put(name, t);
        return t;
    }

    public static Collection<MainEntityType> all() {
        return TYPES.values();
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = TYPES.get(name);
        if (t == null) {
            throw new KDBizException("entity not found: " + name);
        }
        return t;
    }

    public static EntityType byAlias(String alias) {
        for (EntityType t : TYPES.values()) {
            if (t.getAlias().equalsIgnoreCase(alias)) {
                return t;
            }
        }
        throw new KDBizException("table not found: " + alias);
    }
}
