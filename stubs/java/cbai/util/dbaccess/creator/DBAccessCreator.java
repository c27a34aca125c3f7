/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.dbaccess.creator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import cbai.util.db.define.FieldBean;
import cbai.util.db.define.TableBean;
import cbai.util.db.define.type.ITypeConvert;
import cbai.util.db.tool.mybatis.DBMybatisCreator;

/**
 * Writes, for each table, the same entity class as DBMybatisCreator and, in the mapper package,
 * a plain JDBC DAO ({@code <Entity>Dao}) whose methods take a java.sql.Connection. As with the
 * MyBatis mapper, the by-key methods take the entity with its key properties set; a table without
 * a primary key gets only insert, and a table whose columns are all keys gets no update.
 */
public class DBAccessCreator extends DBMybatisCreator {

    public DBAccessCreator(List<TableBean> tableList, ITypeConvert typeConvert) {
        super(tableList, typeConvert);
    }

    @Override
    protected void writeMapper(File outDir, TableBean tb) throws IOException {
        String entity = entityName(tb);
        String table = tb.getTableName();
        List<FieldBean> fields = tb.getFieldList();
        List<FieldBean> keys = keys(tb);
        List<FieldBean> others = fields.stream().filter(f -> !f.isKey()).collect(Collectors.toList());
        String where = " WHERE " + keys.stream().map(f -> f.getFieldName() + " = ?").collect(Collectors.joining(" AND "));

        StringBuilder sb = new StringBuilder("package ").append(mapperPkg).append(";\n\n");
        sb.append("import java.sql.Connection;\nimport java.sql.PreparedStatement;\nimport java.sql.ResultSet;\n");
        sb.append("import java.sql.SQLException;\nimport java.sql.Types;\n\n");
        sb.append("import ").append(entityPkg).append('.').append(entity).append(";\n\n");
        sb.append("/** ").append(comment(tb.getTableFullName(), table)).append(" */\n");
        sb.append("public class ").append(entity).append("Dao {\n");

        method(sb, "int insert", entity + " entity", "INSERT INTO " + table + " (" + columns(fields) + ") VALUES ("
                + fields.stream().map(f -> "?").collect(Collectors.joining(", ")) + ")", "entity", fields);
        sb.append("            return ps.executeUpdate();\n        }\n    }\n");
        if (!keys.isEmpty()) {
            method(sb, entity + " selectByPrimaryKey", entity + " key", "SELECT " + columns(fields) + " FROM " + table + where, "key", keys);
            sb.append("            try (ResultSet rs = ps.executeQuery()) {\n");
            sb.append("                if (!rs.next()) {\n                    return null;\n                }\n");
            sb.append("                ").append(entity).append(" entity = new ").append(entity).append("();\n");
            for (FieldBean f : fields) {
                String type = typeConvert.convert(f).javaType();
                sb.append("                entity.set").append(upperFirst(propertyName(f))).append('(')
                        .append("byte[]".equals(type) ? "rs.getBytes(\"" + f.getFieldName() + "\")"
                                : "rs.getObject(\"" + f.getFieldName() + "\", " + type + ".class)").append(");\n");
            }
            sb.append("                return entity;\n            }\n        }\n    }\n");
            if (!others.isEmpty()) {
                List<FieldBean> params = new ArrayList<>(others);
                params.addAll(keys);
                method(sb, "int updateByPrimaryKey", entity + " entity", "UPDATE " + table + " SET "
                        + others.stream().map(f -> f.getFieldName() + " = ?").collect(Collectors.joining(", ")) + where, "entity", params);
                sb.append("            return ps.executeUpdate();\n        }\n    }\n");
            }
            method(sb, "int deleteByPrimaryKey", entity + " key", "DELETE FROM " + table + where, "key", keys);
            sb.append("            return ps.executeUpdate();\n        }\n    }\n");
        }
        sb.append("\n    private static void set(PreparedStatement ps, int index, Object value, int sqlType) throws SQLException {\n");
        sb.append("        if (value == null) {\n            ps.setNull(index, sqlType);\n        } else {\n");
        sb.append("            ps.setObject(index, value);\n        }\n    }\n}\n");
        write(outDir, mapperPkg, entity + "Dao.java", sb.toString());
    }

    /** A method's head: prepares the SQL and sets its parameters from the given entity's properties. */
    private void method(StringBuilder sb, String head, String arg, String sql, String var, List<FieldBean> params) {
        sb.append("\n    public ").append(head).append("(Connection conn, ").append(arg).append(") throws SQLException {\n");
        sb.append("        try (PreparedStatement ps = conn.prepareStatement(\"").append(sql.replace("\"", "\\\"")).append("\")) {\n");
        for (int i = 0; i < params.size(); i++) {
            FieldBean f = params.get(i);
            sb.append("            set(ps, ").append(i + 1).append(", ").append(var).append(".get").append(upperFirst(propertyName(f)))
                    .append("(), Types.").append(jdbcType(f)).append(");\n");
        }
    }
}
