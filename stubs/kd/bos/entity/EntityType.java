package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class EntityType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /** props: "name", "name:columnAlias" or "name:columnAlias:tableGroup"; the column alias defaults to "f" + name. */
    public EntityType(String name, String alias, String... props) {
        this.name = name;
        this.alias = alias;
        for (String p : props) {
            String[] parts = p.split(":");
            String colAlias = parts.length > 1 ? parts[1] : "f" + parts[0];
            String group = parts.length > 2 ? parts[2] : "";
            properties.add(new IDataEntityProperty() {
                public String getName() { return parts[0]; }
                public String getAlias() { return colAlias; }
                public String getTableGroup() { return group; }
            });
        }
    }

    public String getName() { return name; }

    public String getAlias() { return alias; }

    /**
     * This stub returns the fixed route key "default" for every entity, where the platform returns
     * the route key set in the entity's metadata.
     */
    public String getDBRouteKey() { return "default"; }

    public DataEntityPropertyCollection getProperties() { return properties; }

    public Object createInstance() { return new DynamicObject(this); }
}
