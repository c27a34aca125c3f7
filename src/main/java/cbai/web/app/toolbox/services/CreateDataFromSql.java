/*
 * Turns a SQL statement into a text prompt that asks for test data. createGradioInput rewrites
 * each #{name,...} placeholder as :name, finds the tables the statement references, writes each
 * table's column definitions from the constructor's table list as a tab-separated listing, then
 * appends the question and the untouched SQL. createData parses a single plain SELECT and prints
 * its selected columns and equality conditions to standard output. In that output,
 * parseWhereAndOnExpression flattens the ON and WHERE trees and getOriginTable turns aliases back
 * into table names. The table list and question are fixed when the object is built and are only
 * read afterwards.
 */
package cbai.web.app.toolbox.services;

import cbai.util.StringUtils;
import cbai.util.db.define.FieldBean;
import cbai.util.db.define.TableBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

public class CreateDataFromSql {
    /**
     * Default question: asks for TSV test data for every table in the following SQL, with logical
     * names on the first row and physical names on the second.
     */
    private static final String DEFAULT_QUESTION = "以上是所有的表定义，请用TSV格式生成以下的SQL文所有表的测试数据, TSV文件的第1行为论理名，第2行为物理名";
    /**
     * Group 1 is the word-character name and the optional second group is everything after the
     * first comma up to the closing brace, so "#{id,jdbcType=INTEGER}" is matched with group 1
     * "id".
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("#\\{(\\w+)(,[^\\}]+)?\\}");
    private List<TableBean> tableList = null;
    private String question = "";
    public CreateDataFromSql(List<TableBean> tableList,String question) {
        // A null list becomes empty, so the lookup loops still run, and then every referenced
        // table ends in the "can't find table" exception.
        this.tableList = tableList != null ? tableList : new ArrayList<>();
        // Both null and empty questions fall back to the default text.
        if(StringUtils.isEmpty(question)){
            question = DEFAULT_QUESTION;
        }
        this.question = question;
    }

    public CreateDataFromSql(List<TableBean> tableList ) {
        this(tableList,DEFAULT_QUESTION);
    }

    public String createGradioInput(String sql) throws JSQLParserException {
        StringBuffer sb = new StringBuffer();
        Matcher m = PARAM_PATTERN.matcher(sql);
        while (m.find()) {
            // The replacement holds only ':' and word characters, so appendReplacement finds no
            // '$' or '\' to interpret; "a = #{id,jdbcType=INTEGER}" becomes "a = :id".
            m.appendReplacement(sb, ":" + m.group(1));
        }
        m.appendTail(sb);

        String sqlParse = sb.toString();
        // Tables are found in the rewritten text, which has named :name parameters in place of the
        // placeholders.
        Set<String> tableNames = TablesNamesFinder.findTables(sqlParse);
        // With no tables there is nothing to describe, so no question is built at all.
        if(tableNames.isEmpty()) {
            return "";
        }
        // The buffer is reused for the output once the rewritten SQL has been copied out.
        sb.setLength(0);

        // Each name scans the whole list and matches case-insensitively, so every table entry with
        // that name is written, not just the first.
        for(String tbName : tableNames) {
            boolean isFind = false;
            for(TableBean tb : tableList) {
                if(tb.getTableName().equalsIgnoreCase(tbName)) {
                    isFind = true;
                    sb.append(String.format("%s:%s 表定义如下",tb.getTableName(),tb.getTableFullName())).append("\n\n");
                    // Header columns: number, logical name, physical name, data type, length,
                    // decimal places, primary key, not null, remarks.
                    sb.append("No.\t论理名\t物理名\t数据类型\t长度\t小数\t主键\t非空\t备注").append("\n");
                    int index = 0;
                    for(FieldBean fb : tb.getFieldList()) {
                        index++;
                        sb.append(index).append("\t");
                        sb.append(fb.getFieldFullName()).append("\t");
                        sb.append(fb.getFieldName()).append("\t");
                        sb.append(fb.getType()).append("\t");
                        sb.append(fb.getLen()).append("\t");
                        sb.append(fb.getDotLen()).append("\t");
                        // A "○" marks a key column and an empty cell marks any other column, and
                        // the not-null column uses the same marking.
                        sb.append(fb.isKey() ? "○" : "").append("\t");
                        sb.append(fb.isNotNull() ? "○" : "").append("\t");
                        sb.append(fb.getComment());
                        sb.append("\n");
                    }
                    sb.append("\n");
                }
            }
            // Any referenced table that is missing from the list aborts the whole prompt with an
            // unchecked exception.
            if(!isFind) {
                throw new RuntimeException("can't find table "+ tbName);
            }
        }
        sb.append("\n");
        sb.append(question).append("\n\n");
        // The caller's original SQL is appended, still holding its #{...} placeholders rather than
        // the :name form that was parsed.
        sb.append(sql).append("\n");
        return sb.toString();
    }

    /**
     * Preconditions: the statement must parse as a plain SELECT, and its FROM item and every
     * joined item must be aliased tables, because the casts and getAlias() calls below depend on
     * it. The method prints its findings and returns nothing.
     */
    public void createData(String sql) throws JSQLParserException{
        List<EqualsTo> equalsToList = new ArrayList<>();
        Map<String, String> tableMap = new HashMap<String, String>();
        PlainSelect select = (PlainSelect) CCJSqlParserUtil.parse(sql);

        Set<String> tableNames = TablesNamesFinder.findTables(sql);
        for(String tb : tableNames) {
            System.out.println(tb);
        }

        Table table = (Table) select.getFromItem();
        System.out.println("From: " + table.getName() + " With Alias: " + table.getAlias().getName());
        // Alias-to-table entries let qualified columns such as "u.id" be printed with the real
        // table name.
        tableMap.put(table.getAlias().getName(), table.getName());

        // A SELECT without joins yields null here, and it is treated as an empty list.
        List<Join> joinList = select.getJoins() != null ? select.getJoins() : new ArrayList<>();
        for (final Join join : joinList) {
            final Table joinTable = (Table) join.getFromItem();
            System.out.println("Join: " + joinTable.getName() + " With Alias: " + joinTable.getAlias().getName());
            tableMap.put(joinTable.getAlias().getName(), joinTable.getName());
            // 取on条件里的表达式
            final Collection<Expression> onExpressions = join.getOnExpressions();
            for (Expression expression : onExpressions) {
                parseWhereAndOnExpression(expression, equalsToList);
            }
        }

        Expression whereExpression = select.getWhere();
        if (whereExpression != null) {
            parseWhereAndOnExpression(whereExpression, equalsToList);
        }

        List<SelectItem<?>> selectItems = select.getSelectItems();
        for (SelectItem<?> selectItem : selectItems) {
            Expression expression = selectItem.getExpression();
            if (expression instanceof Column) {
                Column column = (Column) expression;
                // A column with no qualifier is attributed to the FROM table.
                System.out.println("select Item : " + getOriginTable(column.getTable() != null ? column.getTable().getName() : table.getName(), tableMap) + "," + column.getColumnName());
            }
        }


        for (EqualsTo equalsTo : equalsToList) {
            System.out.println("-----------------");
            // The left side of every collected equality must be a column, or this cast throws.
            Column left = (Column) equalsTo.getLeftExpression();
            System.out.println("Condition Item Left: " + getOriginTable(left.getTable() != null ? left.getTable().getName() : table.getName(), tableMap) + "," + left.getColumnName());
            Expression rightExpression = equalsTo.getRightExpression();
            if (rightExpression instanceof Column) {
                Column right = (Column) rightExpression;
                System.out.println("Condition Item Right: " + getOriginTable(right.getTable() != null ? right.getTable().getName() : table.getName(), tableMap) + "," + right.getColumnName());
            } else if (rightExpression instanceof StringValue) {
                StringValue right = (StringValue) rightExpression;
                System.out.println("Condition Item Right: " + right.getValue());
            } else if (rightExpression instanceof LongValue) {
                LongValue right = (LongValue) rightExpression;
                System.out.println("Condition Item Right: " + right.getValue());
            } else {
                // Right-hand sides of other types are reported on standard error, and the loop
                // keeps going.
                System.err.println("unknow rightExpression:" + rightExpression.getClass());
            }
        }
    }

    /**
     * Walks an AND tree depth-first from left to right, adding each equality to the list. "a.x =
     * b.y AND a.z = 1" adds two entries in that order. Any other node, such as OR or a comparison
     * other than '=', throws.
     */
    private void parseWhereAndOnExpression(Expression expression, List<EqualsTo> list) {
        if (expression instanceof EqualsTo) {
            EqualsTo equalsTo = (EqualsTo) expression;
            list.add(equalsTo);
        } else if (expression instanceof AndExpression) {
            AndExpression andExpression = (AndExpression) expression;
            Expression leftExpression = andExpression.getLeftExpression();
            Expression rightExpression = andExpression.getRightExpression();

            parseWhereAndOnExpression(leftExpression, list);
            parseWhereAndOnExpression(rightExpression, list);
        } else {
            throw new RuntimeException("not support " + expression.toString());
        }
    }

    /**
     * Maps an alias to its table name. Anything not in the map, including a name that is already a
     * real table name, is returned unchanged.
     */
    private String getOriginTable(String name, Map<String, String> tableMap) {
        if (tableMap.containsKey(name)) {
            return tableMap.get(name);
        }
        return name;
    }
}
