/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.llm;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Result of an LLM call: on success the answer text, otherwise the error text. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LLMResult {

    private boolean succeed;

    private String content;
}
