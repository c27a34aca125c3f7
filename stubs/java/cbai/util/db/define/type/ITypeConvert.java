/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define.type;

import cbai.util.db.define.FieldBean;

/** Maps a field's DB type to the Java type of generated code and to its jdbcType. */
public interface ITypeConvert {

    /**
     * javaType: a simple name for java.lang types and byte[], otherwise fully qualified.
     * jdbcType: a name that is both a MyBatis JdbcType and a java.sql.Types constant.
     */
    record Mapping(String javaType, String jdbcType) {
    }

    Mapping convert(FieldBean field);

    /** The type name without its "(...)" parts, lower-cased, spaces collapsed. */
    static String baseType(String type) {
        return type == null ? "" : type.replaceAll("\\(.*?\\)", " ").trim().replaceAll("\\s+", " ").toLowerCase();
    }

    /** {precision, scale} from len and dotLen, or from the type's "(p,s)" when len is empty; 0 when unknown. */
    static int[] precisionScale(FieldBean field) {
        String len = field.getLen();
        String dotLen = field.getDotLen();
        String type = field.getType() == null ? "" : field.getType();
        if ((len == null || len.isBlank()) && type.contains("(")) {
            String[] parts = type.substring(type.indexOf('(') + 1, type.indexOf(')') < 0 ? type.length() : type.indexOf(')')).split(",");
            len = parts[0];
            dotLen = parts.length > 1 ? parts[1] : dotLen;
        }
        return new int[] {toInt(len), toInt(dotLen)};
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
