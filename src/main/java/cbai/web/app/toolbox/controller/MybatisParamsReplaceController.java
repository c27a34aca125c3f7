/*
 * Rebuilds runnable SQL from pasted MyBatis debug log text for the toolbox convert endpoint when
 * selMod is mybatisParamsReplace. setParams2SqlLog walks the text, pairs each Preparing line with
 * the next Parameters line and puts the parameter values in place of the ? placeholders. convert
 * then joins the results with dashed separator lines. Problems are printed to standard error.
 */
package cbai.web.app.toolbox.controller;

import cbai.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("toolbox")
@RestController
public class MybatisParamsReplaceController {
    private static final Logger log = LoggerFactory.getLogger(MybatisParamsReplaceController.class);

    @PostMapping(value = "/convert", params = "selMod=mybatisParamsReplace")
    public String convert(@RequestParam String srcValue) {
        String output = "";
        try {
            log.debug("input:"+srcValue);
            List<String> sqlList = setParams2SqlLog(srcValue);
            // join the statements with separator lines
            StringBuilder sb = new StringBuilder();
            // index only decides whether a separator goes before an entry, so the first statement
            // has none and each later one has one.
            int index = 0;
            for(String sql : sqlList) {
                if(index > 0) {
                    sb.append("---------------------------\n");
                }
                sb.append(sql).append("\n");
                index++;
            }
            output = sb.toString();
        } catch (Exception e) {
            log.error("mybatisParamsReplace", e);
            output = e.getMessage();
        }
        log.debug("output:"+output);
        return output;

    }

    /**
     Parses MyBatis log output ("==>  Preparing: ..." followed by "==>  Parameters: value(Type), ...")
     and returns the statements with the ? placeholders replaced by the parameter values.
     */

    private List<String> setParams2SqlLog(String sqlLog) {
        List<String> sqlList = new ArrayList<>();
        // Input lacking either marker gives an empty list, which convert turns into an empty
        // response.
        if(!sqlLog.contains("Preparing:") || !sqlLog.contains("Parameters:")) {
            System.err.println("can't find [Preparing:] and [Parameters:]");
            return sqlList;
        }
        Pattern sqlParamPattern = Pattern.compile("\\?");
        // Captures a value and its trailing type in parentheses; for example "abc(String)" gives
        // value "abc" and type "String", and the greedy first group keeps inner parentheses in the
        // value.
        Pattern paramPattern = Pattern.compile("(.*)\\((\\w+)\\)$");
        // Each pass cuts sqlLog past the Parameters line it used, so the loop moves on to the next
        // pair.
        while(sqlLog.contains("Preparing:") && sqlLog.contains("Parameters:")) {
            //get sql
            sqlLog = sqlLog.substring(sqlLog.indexOf("Preparing:") + "Preparing:".length());
            // The statement ends at the next line break. If none follows, indexOf returns -1 and
            // substring throws, and convert returns the exception message.
            String preparingSql = sqlLog.substring(0, sqlLog.indexOf("\n")).trim();

            //get parameters
            sqlLog = sqlLog.substring(sqlLog.indexOf("Parameters:") + "Parameters:".length());

            String parametersLine = "";
            // If there is no trailing line break, the rest of the text is taken as the parameters
            // line.
            if(sqlLog.indexOf("\n") != -1) {
                parametersLine = sqlLog.substring(0, sqlLog.indexOf("\n")).trim();
                sqlLog = sqlLog.substring(sqlLog.indexOf("\n") + 1);
            }else {
                parametersLine = sqlLog.trim();
            }
            // A statement with an empty Parameters line is returned as it is.
            if(StringUtils.isEmpty(parametersLine)) {
                sqlList.add(preparingSql);
                continue;
            }
            // Splitting happens at every comma. A value that itself contains a comma, such as
            // "a,b(String)", gives an untyped piece "a", which stops the matching below.
            String[] parameters = parametersLine.split(",");

            //replace question token with parameters
            Matcher m = sqlParamPattern.matcher(preparingSql);
            int index = 0;
            StringBuffer sb = new StringBuffer();
            while(m.find()) {
                if(index >= parameters.length) {
                    System.err.println("parameters length and sql ? not match!");
                    break;
                }
                String param = parameters[index].trim();
                // A bare null has no type suffix and is written unquoted.
                if("null".equals(param)) {
                    System.out.println("param:[" + param + "]");
                    m.appendReplacement(sb, "null");
                }else {
                    //get value and type from param
                    Matcher paramMatcher = paramPattern.matcher(param);
                    if(!paramMatcher.find()) {
                        System.err.println("parameter not match:"+param);
                        break;
                    }
                    String value = paramMatcher.group(1);
                    String type = paramMatcher.group(2);
                    System.out.println("param:["+value+"] with type ["+type+"]");
                    // Every typed value is quoted whatever its type, so 5(Integer) becomes '5'.
                    // quoteReplacement stops $ and \ in values from being read as group
                    // references.
                    m.appendReplacement(sb, Matcher.quoteReplacement("'"+value+"'"));
                }

                index++;
            }
            // Copies the SQL after the last replaced placeholder, including any ? left over after
            // a break.
            m.appendTail(sb);
            // Fewer ? than values, or a value that does not match the pattern, leaves index short
            // of the count and adds an empty entry. More ? than values breaks with index equal to
            // the count, so that statement is kept with its remaining ? unreplaced.
            if(index != parameters.length) {
                System.err.println("parameters length and sql ? not match!");
                sqlList.add("");
                continue;
            }
            sqlList.add(sb.toString());
        }

        return sqlList;
    }
}
