/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define.type;

import cbai.util.db.define.FieldBean;

/** PostgreSQL types (the JDBC metadata's int4, varchar, ... and the SQL names such as INTEGER, VARCHAR). */
public class PostgreSqlTypeConvert implements ITypeConvert {

    @Override
    public Mapping convert(FieldBean field) {
        String base = ITypeConvert.baseType(field.getType());
        return switch (base) {
            case "int2", "smallint", "smallserial", "serial2" -> new Mapping("Short", "SMALLINT");
            case "int4", "int", "integer", "serial", "serial4" -> new Mapping("Integer", "INTEGER");
            case "int8", "bigint", "bigserial", "serial8" -> new Mapping("Long", "BIGINT");
            case "numeric", "decimal" -> new Mapping("java.math.BigDecimal", "NUMERIC");
            case "float4", "real" -> new Mapping("Float", "REAL");
            case "float8", "float", "double", "double precision" -> new Mapping("Double", "DOUBLE");
            case "bool", "boolean" -> new Mapping("Boolean", "BOOLEAN");
            case "bpchar", "char", "character" -> new Mapping("String", "CHAR");
            case "date" -> new Mapping("java.sql.Date", "DATE");
            case "bytea" -> new Mapping("byte[]", "BINARY");
            default -> base.startsWith("timestamp") ? new Mapping("java.sql.Timestamp", "TIMESTAMP")
                    : base.startsWith("time") ? new Mapping("java.sql.Time", "TIME")
                    : new Mapping("String", "VARCHAR");
        };
    }
}
