/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.sqlconvert;

import java.util.List;
import java.util.Map;

import cbai.util.db.define.TableBean;

/** Converter using the table definitions only. */
public class NormalSqlConverter extends SqlConverterAbstract {

    public NormalSqlConverter(List<TableBean> tableList) {
        super(tableList);
    }

    @Override
    public Map<String, String> prepareLines(List<String> lines) {
        return null;
    }
}
