/*
 * Maps a database type name to an ITypeConvert and builds the list of selectable JDBC database
 * types, each carrying a URL template, default port and schema flag as extended attributes.
 */
package cbai.web.app.table.util;

import cbai.util.db.define.type.ITypeConvert;
import cbai.util.db.define.type.OracleTypeConvert;
import cbai.util.db.define.type.PostgreSqlTypeConvert;
import cbai.web.app.common.dto.OperationDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TableUtil {

    /**
     * Matching ignores case and is null-tolerant because the literal is the receiver; any other
     * value, including "MsSqlServer" and null, falls back to the PostgreSQL converter.
     */
    public ITypeConvert getMybatisTypeConvert(String dbType) {
        if("Oracle".equalsIgnoreCase(dbType)) {
            return new OracleTypeConvert();
        } else if("Postgre".equalsIgnoreCase(dbType)) {
            return new PostgreSqlTypeConvert();
        }
        return new PostgreSqlTypeConvert();
    }

    /**
     * The first constructor arguments are the same names getMybatisTypeConvert tests. The URL
     * templates hold {IP}, {PORT} and {SID} or {DB_NAME} placeholders.
     */
    public List<OperationDto> getJdbcDbTypeList() {
        List<OperationDto> list = new ArrayList<>();
        list.add(new OperationDto("Oracle", "Oracle").extend("url", "jdbc:oracle:thin:@{IP}:{PORT}:{SID}").extend("port", "1521").extend("schema", "0"));
        list.add(new OperationDto("Postgre", "Postgre").extend("url", "jdbc:postgresql://{IP}:{PORT}/{DB_NAME}").extend("port", "5432").extend("schema", "1"));
        list.add(new OperationDto("MsSqlServer", "Microsoft SQL Server").extend("url", "jdbc:sqlserver://{IP}:{PORT};Database={DB_NAME}").extend("port", "1433").extend("schema", "1"));
        return  list;
    }
}
