/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.tool.mybatis;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import cbai.util.EntityUtil;
import cbai.util.db.define.FieldBean;
import cbai.util.db.define.TableBean;
import cbai.util.db.define.type.ITypeConvert;
import lombok.Setter;

/**
 * Writes, for each table, an entity class and a MyBatis mapper interface with its mapper XML.
 * The by-key statements take the entity (key properties set) as their parameter; a table
 * without a primary key gets only insert, and a table whose columns are all keys gets no update.
 */
public class DBMybatisCreator {

    protected final List<TableBean> tableList;
    protected final ITypeConvert typeConvert;
    @Setter
    protected String entityPkg;
    @Setter
    protected String mapperPkg;

    public DBMybatisCreator(List<TableBean> tableList, ITypeConvert typeConvert) {
        this.tableList = tableList;
        this.typeConvert = typeConvert;
    }

    public void generateDBEntity(File outDir) throws IOException {
        for (TableBean tb : tableList) {
            write(outDir, entityPkg, entityName(tb) + ".java", entitySource(tb));
            writeMapper(outDir, tb);
        }
    }

    protected void writeMapper(File outDir, TableBean tb) throws IOException {
        String entity = entityName(tb);
        String entityClass = entityPkg + "." + entity;
        List<FieldBean> keys = keys(tb);
        List<FieldBean> others = tb.getFieldList().stream().filter(f -> !f.isKey()).collect(Collectors.toList());

        StringBuilder sb = new StringBuilder("package ").append(mapperPkg).append(";\n\n");
        sb.append("import ").append(entityClass).append(";\n\n");
        sb.append("/** ").append(comment(tb.getTableFullName(), tb.getTableName())).append(" */\n");
        sb.append("public interface ").append(entity).append("Mapper {\n\n");
        sb.append("    int insert(").append(entity).append(" entity);\n");
        if (!keys.isEmpty()) {
            sb.append("\n    ").append(entity).append(" selectByPrimaryKey(").append(entity).append(" key);\n");
            if (!others.isEmpty()) {
                sb.append("\n    int updateByPrimaryKey(").append(entity).append(" entity);\n");
            }
            sb.append("\n    int deleteByPrimaryKey(").append(entity).append(" key);\n");
        }
        sb.append("}\n");
        write(outDir, mapperPkg, entity + "Mapper.java", sb.toString());

        String table = tb.getTableName();
        sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n");
        sb.append("<mapper namespace=\"").append(mapperPkg).append('.').append(entity).append("Mapper\">\n\n");
        sb.append("    <resultMap id=\"BaseResultMap\" type=\"").append(entityClass).append("\">\n");
        for (FieldBean f : tb.getFieldList()) {
            sb.append("        <").append(f.isKey() ? "id" : "result").append(" column=\"").append(f.getFieldName())
                    .append("\" property=\"").append(propertyName(f)).append("\" jdbcType=\"").append(jdbcType(f)).append("\"/>\n");
        }
        sb.append("    </resultMap>\n\n");
        sb.append("    <sql id=\"Base_Column_List\">").append(columns(tb.getFieldList())).append("</sql>\n\n");
        sb.append("    <insert id=\"insert\" parameterType=\"").append(entityClass).append("\">\n");
        sb.append("        INSERT INTO ").append(table).append(" (").append(columns(tb.getFieldList())).append(")\n");
        sb.append("        VALUES (").append(tb.getFieldList().stream().map(this::param).collect(Collectors.joining(", "))).append(")\n");
        sb.append("    </insert>\n");
        if (!keys.isEmpty()) {
            String where = "        WHERE " + keys.stream().map(f -> f.getFieldName() + " = " + param(f)).collect(Collectors.joining(" AND ")) + "\n";
            sb.append("\n    <select id=\"selectByPrimaryKey\" parameterType=\"").append(entityClass).append("\" resultMap=\"BaseResultMap\">\n");
            sb.append("        SELECT <include refid=\"Base_Column_List\"/> FROM ").append(table).append('\n').append(where);
            sb.append("    </select>\n");
            if (!others.isEmpty()) {
                sb.append("\n    <update id=\"updateByPrimaryKey\" parameterType=\"").append(entityClass).append("\">\n");
                sb.append("        UPDATE ").append(table).append(" SET ")
                        .append(others.stream().map(f -> f.getFieldName() + " = " + param(f)).collect(Collectors.joining(", "))).append('\n');
                sb.append(where).append("    </update>\n");
            }
            sb.append("\n    <delete id=\"deleteByPrimaryKey\" parameterType=\"").append(entityClass).append("\">\n");
            sb.append("        DELETE FROM ").append(table).append('\n').append(where).append("    </delete>\n");
        }
        sb.append("</mapper>\n");
        write(outDir, mapperPkg, entity + "Mapper.xml", sb.toString());
    }

    private String param(FieldBean f) {
        return "#{" + propertyName(f) + ",jdbcType=" + jdbcType(f) + "}";
    }

    /** The entity class: private fields with the logical names as comments, getters and setters. */
    protected String entitySource(TableBean tb) {
        TreeSet<String> imports = new TreeSet<>();
        imports.add("java.io.Serializable");
        tb.getFieldList().stream().map(f -> typeConvert.convert(f).javaType()).filter(t -> t.contains(".")).forEach(imports::add);
        StringBuilder sb = new StringBuilder("package ").append(entityPkg).append(";\n\n");
        imports.forEach(i -> sb.append("import ").append(i).append(";\n"));
        sb.append("\n/** ").append(comment(tb.getTableFullName(), tb.getTableName())).append(" */\n");
        sb.append("public class ").append(entityName(tb)).append(" implements Serializable {\n\n");
        sb.append("    private static final long serialVersionUID = 1L;\n");
        for (FieldBean f : tb.getFieldList()) {
            sb.append("\n    /** ").append(comment(f.getFieldFullName(), f.getFieldName())).append(" */\n");
            sb.append("    private ").append(javaType(f)).append(' ').append(propertyName(f)).append(";\n");
        }
        for (FieldBean f : tb.getFieldList()) {
            String name = propertyName(f);
            String type = javaType(f);
            String upper = upperFirst(name);
            sb.append("\n    public ").append(type).append(" get").append(upper).append("() {\n");
            sb.append("        return ").append(name).append(";\n    }\n");
            sb.append("\n    public void set").append(upper).append('(').append(type).append(' ').append(name).append(") {\n");
            sb.append("        this.").append(name).append(" = ").append(name).append(";\n    }\n");
        }
        return sb.append("}\n").toString();
    }

    protected static String entityName(TableBean tb) {
        return upperFirst(EntityUtil.getJavaNameFromDbName(tb.getTableName(), true));
    }

    protected static String upperFirst(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    protected static String propertyName(FieldBean f) {
        return EntityUtil.getJavaNameFromDbName(f.getFieldName(), true);
    }

    /** The simple name of the field's Java type (the entity imports the qualified ones). */
    protected String javaType(FieldBean f) {
        String type = typeConvert.convert(f).javaType();
        return type.substring(type.lastIndexOf('.') + 1);
    }

    protected String jdbcType(FieldBean f) {
        return typeConvert.convert(f).jdbcType();
    }

    protected static List<FieldBean> keys(TableBean tb) {
        return tb.getFieldList().stream().filter(FieldBean::isKey).collect(Collectors.toList());
    }

    protected static String columns(List<FieldBean> fields) {
        return fields.stream().map(FieldBean::getFieldName).collect(Collectors.joining(", "));
    }

    /** "logical (physical)", or the physical name alone, safe inside a Java comment. */
    protected static String comment(String logical, String physical) {
        String text = logical == null || logical.isBlank() || logical.equals(physical) ? physical : logical + " (" + physical + ")";
        return text.replace("*/", "* /");
    }

    /** Writes the file as UTF-8 under outDir in the package's folder. */
    protected static void write(File outDir, String pkg, String fileName, String content) throws IOException {
        Path file = outDir.toPath().resolve(pkg.replace('.', File.separatorChar)).resolve(fileName);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }
}
