package kd.bos.dataentity.metadata;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public interface IDataEntityProperty {
    String getName();

    String getAlias();

    String getTableGroup();
}
