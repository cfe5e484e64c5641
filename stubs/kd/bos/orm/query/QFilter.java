package kd.bos.orm.query;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class QFilter {
}
