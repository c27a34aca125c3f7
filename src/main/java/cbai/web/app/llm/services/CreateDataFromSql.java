/*
 * Builds a text prompt asking for TSV test data. It finds the tables a SQL statement uses, writes
 * each table's column definitions as a tab-separated listing, then appends a question and the
 * statement itself. The table definitions and the question are fixed at construction, so one
 * instance serves every statement of a project. createGradioInput first rewrites #{...}
 * placeholders so the parser can read the SQL. createData is a separate diagnostic path: it parses
 * a plain SELECT, maps aliases to tables, flattens AND-joined equality conditions through
 * parseWhereAndOnExpression and prints columns and conditions to standard output.
 */
package cbai.web.app.llm.services;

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
     * Default prompt, in Chinese, asking for TSV test data for every table of the SQL that
     * follows, with logical names in the first row and physical names in the second.
     */
    private static final String DEFAULT_QUESTION = "以上是所有的表定义，请用TSV格式生成以下的SQL文所有表的测试数据, TSV文件的第1行为论理名，第2行为物理名";
    /**
     * Matches placeholders such as #{id} or #{id,jdbcType=INTEGER}; group 1 is the word-character
     * name, and the optional group holds everything from the first comma up to the closing brace.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("#\\{(\\w+)(,[^\\}]+)?\\}");
    private List<TableBean> tableList = null;
    private String question = "";

    public CreateDataFromSql(List<TableBean> tableList, String question) {
        // A null list becomes empty, so a statement naming any table later fails with can't find
        // table rather than a NullPointerException.
        this.tableList = tableList != null
                ? tableList
                : new ArrayList<>();
        // When StringUtils.isEmpty reports the question empty, the default is used, so a blank
        // configured question still yields a usable prompt.
        if (StringUtils.isEmpty(question)) {
            question = DEFAULT_QUESTION;
        }
        this.question = question;
    }

    public CreateDataFromSql(List<TableBean> tableList) {
        this(tableList, DEFAULT_QUESTION);
    }

    public String createGradioInput(String sql) throws JSQLParserException {
        // 从SQL文中检索处表名
        StringBuffer sb = new StringBuffer();
        // Each placeholder becomes a named parameter, so WHERE id = #{id,jdbcType=INTEGER} becomes
        // WHERE id = :id, which the parser accepts. The name is only word characters, so it holds
        // no $ or backslash that appendReplacement would treat specially.
        Matcher m = PARAM_PATTERN.matcher(sql);
        while (m.find()) {
            m.appendReplacement(sb, ":" + m.group(1));
        }
        m.appendTail(sb);
        String sqlParse = sb.toString();
        Set<String> tableNames = TablesNamesFinder.findTables(sqlParse);
        // A statement that references no table yields an empty prompt.
        if (tableNames.isEmpty()) {
            return "";
        }
        // The buffer is reused for the prompt once the rewritten SQL has been taken out of it.
        sb.setLength(0);
        for (String tbName : tableNames) {
            boolean isFind = false;
            // Names match case-insensitively, and every matching definition is written, so a table
            // listed twice appears twice.
            for (TableBean tb : tableList) {
                if (tb.getTableName().equalsIgnoreCase(tbName)) {
                    isFind = true;
                    sb.append(String.format("%s:%s 表定义如下", tb.getTableName(), tb.getTableFullName())).append("\n\n");
                    sb.append("No.\t论理名\t物理名\t数据类型\t长度\t小数\t主键\t非空\t备注").append("\n");
                    // Rows are numbered from 1 in field-list order; key and not-null columns are
                    // marked with a circle and left blank otherwise.
                    int index = 0;
                    for (FieldBean fb : tb.getFieldList()) {
                        index++;
                        sb.append(index).append("\t");
                        sb.append(fb.getFieldFullName()).append("\t");
                        sb.append(fb.getFieldName()).append("\t");
                        sb.append(fb.getType()).append("\t");
                        sb.append(fb.getLen()).append("\t");
                        sb.append(fb.getDotLen()).append("\t");
                        sb.append(fb.isKey() ? "○" : "").append("\t");
                        sb.append(fb.isNotNull() ? "○" : "").append("\t");
                        sb.append(fb.getComment());
                        sb.append("\n");
                    }
                    sb.append("\n");
                }
            }
            // One unknown table aborts the whole prompt, discarding the tables already written.
            if (!isFind) {
                throw new RuntimeException("can't find table " + tbName);
            }
        }
        sb.append("\n");
        sb.append(question).append("\n\n");
        // The prompt shows the original statement with its #{...} placeholders; the rewritten form
        // served only to find tables.
        sb.append(sql).append("\n");
        return sb.toString();
    }

    /**
     * Prints the tables, select columns and equality conditions of a statement instead of
     * returning them. The statement must parse as a plain SELECT whose FROM item and joined items
     * are aliased tables. It is parsed as given, without the placeholder rewriting used in
     * createGradioInput.
     */
    public void createData(String sql) throws JSQLParserException {
        List<EqualsTo> equalsToList = new ArrayList<>();
        Map<String, String> tableMap = new HashMap<>();
        PlainSelect select = (PlainSelect) CCJSqlParserUtil.parse(sql);
        Set<String> tableNames = TablesNamesFinder.findTables(sql);
        for (String tb : tableNames) {
            System.out.println(tb);
        }
        Table table = (Table) select.getFromItem();
        System.out.println("From: " + table.getName() + " With Alias: " + table.getAlias().getName());
        // Aliases map to real table names so qualified columns can be reported by table; for
        // example, FROM users u JOIN orders o ON u.id = o.user_id maps u to users and o to orders.
        tableMap.put(table.getAlias().getName(), table.getName());
        // A statement without joins gets an empty list, so the loop is skipped.
        List<Join> joinList = select.getJoins() != null ? select.getJoins() : new ArrayList<>();
        for (Join join : joinList) {
            Table joinTable = (Table) join.getFromItem();
            System.out.println("Join: " + joinTable.getName() + " With Alias: " + joinTable.getAlias().getName());
            tableMap.put(joinTable.getAlias().getName(), joinTable.getName());
            Collection<Expression> onExpressions = join.getOnExpressions();
            for (Expression expression : onExpressions) {
                parseWhereAndOnExpression(expression, equalsToList);
            }
        }
        // process where expression
        Expression whereExpression = select.getWhere();
        if (whereExpression != null) {
            parseWhereAndOnExpression(whereExpression, equalsToList);
        }
        List<SelectItem<?>> selectItems = select.getSelectItems();
        for (SelectItem<?> selectItem : selectItems) {
            Expression expression = selectItem.getExpression();
            if (expression instanceof Column) {
                // Unqualified columns are attributed to the FROM table.
                Column column = (Column) expression;
                System.out.println("select Item : "
                        + getOriginTable(column.getTable() != null ? column.getTable().getName() : table.getName(), tableMap) + ","
                        + column.getColumnName());
            }
        }
        for (EqualsTo equalsTo : equalsToList) {
            System.out.println("-----------------");
            // The left side of each condition must be a column. Only columns, string literals and
            // integer literals are recognised on the right; anything else is reported to standard
            // error.
            Column left = (Column) equalsTo.getLeftExpression();
            System.out.println("Condition Item Left: "
                    + getOriginTable(left.getTable() != null ? left.getTable().getName() : table.getName(), tableMap) + ","
                    + left.getColumnName());
            Expression rightExpression = equalsTo.getRightExpression();
            if (rightExpression instanceof Column) {
                Column right = (Column) rightExpression;
                System.out.println("Condition Item Right: "
                        + getOriginTable(right.getTable() != null ? right.getTable().getName() : table.getName(), tableMap) + ","
                        + right.getColumnName());
            } else if (rightExpression instanceof StringValue) {
                StringValue right = (StringValue) rightExpression;
                System.out.println("Condition Item Right: " + right.getValue());
            } else if (rightExpression instanceof LongValue) {
                LongValue right = (LongValue) rightExpression;
                System.out.println("Condition Item Right: " + right.getValue());
            } else {
                System.err.println("unknow rightExpression:" + rightExpression.getClass());
            }
        }
    }

    /**
     * Flattens a tree of AND nodes into its equality leaves in left-to-right order; for example, a
     * = 1 AND (b = c AND d = 'x') adds three conditions. OR, comparisons other than equals and any
     * other expression throw.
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
     * Resolves an alias to its table; a name not registered as an alias, such as a table name used
     * directly, comes back unchanged.
     */
    private String getOriginTable(String name, Map<String, String> tableMap) {
        if (tableMap.containsKey(name)) {
            return tableMap.get(name);
        } else {
            return name;
        }
    }
}
