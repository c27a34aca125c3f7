/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.sqlconvert;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import cbai.util.db.define.FieldBean;
import cbai.util.db.define.TableBean;

/** Replaces the logical table and field names in an SQL with their physical names. */
public abstract class SqlConverterAbstract {

    protected final List<TableBean> tableList;

    protected SqlConverterAbstract(List<TableBean> tableList) {
        this.tableList = tableList;
    }

    /**
     * Extra logical to physical names that this converter finds in the SQL's lines.
     *
     * @param lines the SQL's lines
     * @return the names, null when none
     */
    public abstract Map<String, String> prepareLines(List<String> lines);

    /**
     * Converts the SQL: table and field logical names (and those from prepareLines) become their
     * physical names, longest names first, in one pass so a replaced name is never matched again.
     *
     * @param sql the SQL with logical names
     * @return the SQL with physical names
     */
    public String convert(String sql) {
        Map<String, String> names = new HashMap<>();
        for (TableBean table : tableList) {
            addName(names, table.getTableFullName(), table.getTableName());
            for (FieldBean field : table.getFieldList()) {
                addName(names, field.getFieldFullName(), field.getFieldName());
            }
        }
        Map<String, String> extra = prepareLines(Arrays.asList(sql.split("\\r?\\n", -1)));
        if (extra != null) {
            extra.forEach((logical, physical) -> {
                names.remove(logical);
                addName(names, logical, physical);
            });
        }
        if (names.isEmpty()) {
            return sql;
        }
        String alternation = names.keySet().stream()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote)
                .collect(Collectors.joining("|"));
        Matcher m = Pattern.compile(alternation).matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(names.get(m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static void addName(Map<String, String> names, String logical, String physical) {
        if (logical != null && !logical.isEmpty() && physical != null && !logical.equals(physical)) {
            names.putIfAbsent(logical, physical);
        }
    }
}
