/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.db.define.reader;

import cbai.util.db.define.TableBean;

import java.util.List;

public interface ITableBeanReader {

    List<TableBean> readTableList() throws Exception;
}
