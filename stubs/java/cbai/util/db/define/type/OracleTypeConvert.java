/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define.type;

import cbai.util.db.define.FieldBean;

/** Oracle types; NUMBER by its precision and scale, DATE (which holds a time) as a Timestamp. */
public class OracleTypeConvert implements ITypeConvert {

    @Override
    public Mapping convert(FieldBean field) {
        String base = ITypeConvert.baseType(field.getType());
        return switch (base) {
            case "number", "numeric", "decimal", "dec" -> number(ITypeConvert.precisionScale(field));
            case "integer", "int", "smallint" -> new Mapping("Integer", "INTEGER");
            case "float", "binary_double", "double precision" -> new Mapping("Double", "DOUBLE");
            case "binary_float", "real" -> new Mapping("Float", "REAL");
            case "char" -> new Mapping("String", "CHAR");
            case "nchar" -> new Mapping("String", "NCHAR");
            case "nvarchar2", "nvarchar" -> new Mapping("String", "NVARCHAR");
            case "long" -> new Mapping("String", "LONGVARCHAR");
            case "clob" -> new Mapping("String", "CLOB");
            case "nclob" -> new Mapping("String", "NCLOB");
            case "date" -> new Mapping("java.sql.Timestamp", "TIMESTAMP");
            case "blob" -> new Mapping("byte[]", "BLOB");
            case "raw", "long raw" -> new Mapping("byte[]", "VARBINARY");
            default -> base.startsWith("timestamp") ? new Mapping("java.sql.Timestamp", "TIMESTAMP")
                    : new Mapping("String", "VARCHAR");
        };
    }

    /** Whole numbers up to 9 digits as Integer, up to 18 as Long; decimals and unknown precision as BigDecimal. */
    private static Mapping number(int[] ps) {
        if (ps[1] != 0 || ps[0] <= 0 || ps[0] > 18) {
            return new Mapping("java.math.BigDecimal", "NUMERIC");
        }
        return new Mapping(ps[0] <= 9 ? "Integer" : "Long", "NUMERIC");
    }
}
