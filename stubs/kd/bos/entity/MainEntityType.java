package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class MainEntityType extends EntityType {
    public MainEntityType(String name, String alias, String... props) {
        super(name, alias, props);
    }

    /** Looks in the entity and in its entries ("name.entry"). */
    public IDataEntityProperty findProperty(String prop) {
        IDataEntityProperty p = getProperties().get(prop);
        for (EntityType t : EntityMetadataCache.all()) {
            if (p == null && t.getName().startsWith(getName() + '.')) {
                p = t.getProperties().get(prop);
            }
        }
        return p;
    }
}
