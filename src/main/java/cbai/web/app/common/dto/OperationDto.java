/*
 * Describes one selectable operation: a value, its display text, a list of sub-options and a
 * string map of extra attributes. Both collections start empty, so addSubOption and extend can be
 * called right after the constructor.
 */
package cbai.web.app.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class OperationDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    private String text;

    /** 子选项 */
    private List<OptionDto> subOptions = new ArrayList<>();

    /** 扩展属性 */
    private Map<String, String> extend = new HashMap<>();

    public OperationDto(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public void addSubOption(String value, String text) {
        subOptions.add(new OptionDto(value, text));
    }

    /**
     * Returns this so calls can be chained; a repeated key overwrites the earlier value.
     */
    public OperationDto extend(String key, String value) {
        extend.put(key, value);
        return this;
    }
}
