/*
 * Replacement for the missing cbai.util library (the maker's, not served), written from this
 * project's callers.
 */
package cbai.util.morphem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atilika.kuromoji.TokenizerBase;
import com.atilika.kuromoji.ipadic.Token;
import com.atilika.kuromoji.ipadic.Tokenizer;
import com.moji4j.MojiConverter;

import cbai.util.morphem.bean.MorphomItem;

/** Japanese morpheme analysis (Kuromoji IPADIC) and kana to romaji conversion. */
public class MorphemHelper {

    /** Tokenizer mode. */
    public enum Mode {
        NORMAL
    }

    private final Tokenizer tokenizer;

    private final MojiConverter mojiConverter = new MojiConverter();

    /** Project dictionary: word to roma. */
    private final Map<String, String> dict = new HashMap<>();

    private int maxDictWordLen;

    public MorphemHelper() {
        this(Mode.NORMAL);
    }

    public MorphemHelper(Mode mode) {
        tokenizer = new Tokenizer.Builder().mode(TokenizerBase.Mode.valueOf(mode.name())).build();
    }

    /**
     * @param dictList project dictionary entries {word, roma}
     */
    public MorphemHelper(List<String[]> dictList) {
        this(Mode.NORMAL);
        for (String[] entry : dictList) {
            if (!entry[0].isEmpty()) {
                dict.put(entry[0], entry[1]);
                maxDictWordLen = Math.max(maxDictWordLen, entry[0].length());
            }
        }
    }

    /**
     * Splits a line into morphemes.
     *
     * @param line the text
     * @return the morphemes with their katakana readings ("*" when unknown)
     */
    public List<MorphomItem> parseLine(String line) {
        List<MorphomItem> items = new ArrayList<>();
        for (Token token : tokenizer.tokenize(line)) {
            MorphomItem item = new MorphomItem();
            item.setSurface(token.getSurface());
            item.setKana(token.getReading());
            items.add(item);
        }
        return items;
    }

    /**
     * Katakana to upper-case romaji, with "ー" dropped and the long vowels OU, OO, UU folded.
     *
     * @param kana the katakana reading
     * @return the romaji, e.g. カトウ to KATO
     */
    public String kanaToRoma(String kana) {
        String roma = mojiConverter.convertKanaToRomaji(kana.replace("ー", "")).toUpperCase();
        return roma.replace("OU", "O").replace("OO", "O").replace("UU", "U");
    }

    /**
     * Splits a line into romaji words for a name: the longest project-dictionary word at each
     * position gives its dictionary roma; the other stretches go through Kuromoji (token readings
     * through kanaToRoma; tokens without a reading stay as written), or, with dictOnly, stay as
     * written (one word per stretch). Blank stretches and tokens are dropped.
     *
     * @param line     the logical name
     * @param dictOnly true: use the project dictionary only
     * @return the words in order
     */
    public List<String> toWords(String line, boolean dictOnly) {
        List<String> words = new ArrayList<>();
        StringBuilder rest = new StringBuilder();
        int i = 0;
        while (i < line.length()) {
            String roma = null;
            int len = Math.min(maxDictWordLen, line.length() - i);
            for (; len > 0; len--) {
                roma = dict.get(line.substring(i, i + len));
                if (roma != null) {
                    break;
                }
            }
            if (roma == null) {
                rest.append(line.charAt(i++));
            } else {
                addRest(words, rest.toString(), dictOnly);
                rest.setLength(0);
                words.add(roma);
                i += len;
            }
        }
        addRest(words, rest.toString(), dictOnly);
        return words;
    }

    private void addRest(List<String> words, String rest, boolean dictOnly) {
        if (rest.isBlank()) {
            return;
        }
        if (dictOnly) {
            words.add(rest.trim());
            return;
        }
        for (Token token : tokenizer.tokenize(rest)) {
            String reading = token.getReading();
            if (token.getSurface().isBlank()) {
                continue;
            }
            words.add(reading == null || "*".equals(reading) ? token.getSurface() : kanaToRoma(reading));
        }
    }

    /**
     * Reads a project dictionary file (UTF-8, one "word,roma" a line, blank lines skipped).
     *
     * @param path the file
     * @return the entries {word, roma}, empty when the file is missing
     */
    public static List<String[]> readExtendDic(String path) {
        List<String[]> list = new ArrayList<>();
        Path file = Paths.get(path);
        if (!Files.exists(file)) {
            return list;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] entry = line.split(",", 2);
                if (entry.length == 2) {
                    list.add(new String[] { entry[0].trim(), entry[1].trim() });
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        return list;
    }
}
