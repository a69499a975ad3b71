package oracle.dbtools.dbapi.datapump;

/**
 * The modes in which a Data Pump job runs, by the names {@code DBMS_DATAPUMP.OPEN} takes.
 */
public enum DataPumpJobMode {
    FULL,
    SCHEMA,
    TABLE,
    TABLESPACE,
    TRANSPORTABLE
}
