/*
 * Serves the Japanese study page and its translation endpoint. The GET handler clears both inputs
 * and stores in the session whether an LLM client exists. The POST handler splits the Japanese
 * text into lines and runs each line through the shared morphological analyzer. It turns each
 * token into an item with a hiragana reading and romaji, and adds a line-break marker after every
 * line. The translate endpoint picks a Chinese or Japanese prompt and has LLMUtil build the
 * request bodies. translateAll then sends those bodies concurrently on the injected executor and
 * joins the replies in input order.
 */
package cbai.web.app.japanese_study.controller;

import cbai.util.StringUtils;
import cbai.util.llm.LLMResult;
import cbai.util.morphem.MorphemHelper;
import cbai.util.morphem.bean.MorphomItem;
import cbai.web.app.common.util.LLMUtil;
import cbai.web.app.japanese_study.dto.JapaneseItemDTO;
import cbai.web.app.japanese_study.form.JapaneseStudyForm;
import cbai.web.exception.AppException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("japaneseStudy")
@Controller
public class JapaneseStudyController {

    private static final Logger log = LoggerFactory.getLogger(JapaneseStudyController.class);
    /**
     * A single static analyzer, built once in NORMAL mode, serves every request handled by this
     * controller.
     */
    private static MorphemHelper morphemHelper = new MorphemHelper(MorphemHelper.Mode.NORMAL);
    @Autowired
    private LLMUtil llmUtil;
    @Autowired
    private ThreadPoolTaskExecutor translateTaskExecutor;

    @GetMapping("/")
    public String view(Model model, @ModelAttribute(name = "form") JapaneseStudyForm form, HttpSession session) {
        // Both inputs are reset so the page opens empty even if request parameters were bound into
        // the form.
        form.setChineseInput("");
        form.setJapaneseInput("");
        session.setAttribute("hasLLM", llmUtil.hasClient());
        return "japaneseStudy/index";
    }

    @PostMapping("/")
    public String doRead(@ModelAttribute(name = "form") JapaneseStudyForm form, Model model) {

        log.debug(form.getJapaneseInput());

        // Empty input re-renders the same view with an error message and no detailList.
        if (StringUtils.isEmpty(form.getJapaneseInput())) {
            model.addAttribute("errorMsg", "请输入要翻译的文本");
            return "japaneseStudy/index";
        }
        // Carriage returns are removed so CRLF and LF input split the same way: "a\r\nb" gives
        // ["a", "b"]. Only the outer whitespace is trimmed, so blank lines in the middle still
        // produce their own line-break marker.
        String[] lines = form.getJapaneseInput().trim().replaceAll("\r", "").split("\n");
        List<JapaneseItemDTO> detailList = new ArrayList<>();
        for (String line : lines) {
            List<MorphomItem> list = morphemHelper.parseLine(line);
            for (MorphomItem m : list) {
                JapaneseItemDTO dto = new JapaneseItemDTO();
                dto.setOrigin(m.getSurface());
                String kana = m.getKana();
                String val = "";
                String roma = "";
                // A reading is shown only when the kana is real (not "*" or empty) and differs
                // from the surface, even after conversion to hiragana. For example, surface "は"
                // with kana "ハ" converts to "は" and gets no reading. Romaji is derived from the
                // original katakana and lowercased.
                if (!"*".equals(kana) && StringUtils.isNotEmpty(kana) && !kana.equals(m.getSurface())) {
                    String hira = kana2Hira(kana);
                    if (!hira.equals(m.getSurface())) {
                        val = hira;
                        roma = morphemHelper.kanaToRoma(kana).toLowerCase();
                    }
                }
                dto.setHiragana(val);
                dto.setRoma(roma);
                detailList.add(dto);
            }
            // crlf
            JapaneseItemDTO dto = new JapaneseItemDTO();
            dto.setCrlf(true);
            detailList.add(dto);
        }

        model.addAttribute("detailList", detailList);

        return "japaneseStudy/index";
    }

    /**
     * 片假名转成平假名
     *
     * @param katakana
     * @return
     */
    private String kana2Hira(String katakana) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(katakana)) {
            return katakana;
        }
        StringBuilder result = new StringBuilder();
        for (char c : katakana.toCharArray()) {
            // Katakana code points U+30A1 to U+30F3 are shifted down by 0x60 into the hiragana
            // block, so 'カ' (U+30AB) becomes 'か' (U+304B). Characters outside that range, such as
            // the long vowel mark 'ー', pass through unchanged.
            if (c >= 0x30A1 && c <= 0x30F3) {
                result.append((char) (c - 0x60)); // 片假名转平假名
            } else {
                result.append(c); // 其他字符保持不变
            }
        }
        return result.toString();
    }

    /**
     * 并发处理翻译请求
     *
     * @param translateList
     * @return
     */
    private String translateAll(List<String> translateList) {
        int size = translateList.size();
        // 创建一个计数器
        CountDownLatch latch = new CountDownLatch(size);
        // Each result is stored at its input index, so the output order matches the input order
        // whatever order the tasks finish in.
        AtomicReferenceArray<String> resultArr = new AtomicReferenceArray<>(size);
        // 业务异常（如大模型初期化失败）在全部完成后抛给调用方
        AtomicReference<AppException> appException = new AtomicReference<>();
        for (int i = 0; i < size; i++) {
            final int idx = i;
            String part = translateList.get(i);
            // 并发执行翻译请求
            translateTaskExecutor.submit(() -> {
                try {
                    LLMResult llmResult = llmUtil.sendBody(part);
                    // A failed LLM result or an unexpected exception fills that slot with a
                    // placeholder, so one bad chunk does not abort the others.
                    if (!llmResult.isSucceed()) {
                        log.error(llmResult.getContent());
                        resultArr.set(idx, "[翻译失败]");
                    } else {
                        String result = llmResult.getContent();
                        // Everything up to and including the first "</think>" is dropped, then any
                        // leading newlines. For example, "<think>x</think>\n\nHello" becomes
                        // "Hello".
                        int thinkIndex = result.indexOf("</think>");
                        if (thinkIndex != -1) {
                            result = result.substring(thinkIndex + "</think>".length());
                            result = result.replaceFirst("^\n+", "");
                        }
                        resultArr.set(idx, result);
                    }
                } catch (AppException ex) {
                    appException.compareAndSet(null, ex);
                } catch (Exception ex) {
                    log.error("translate error", ex);
                    resultArr.set(idx, "[异常]");
                } finally {
                    // The countdown runs in finally so every task releases the latch even when it
                    // throws; otherwise await would block forever.
                    latch.countDown();
                }
            });
        }
        try {
            // 等待所有任务完成
            latch.await();
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before the interruption is reported as an
            // AppException.
            Thread.currentThread().interrupt();
            throw new AppException("翻译线程被中断");
        }
        // This check runs before the join because a slot whose task threw AppException is still
        // null.
        if (appException.get() != null) {
            throw appException.get();
        }
        // 拼接所有结果
        StringBuilder allResult = new StringBuilder();
        // Every chunk gets a trailing newline, so results "A" and "B" produce "A\nB\n".
        for (int i = 0; i < size; i++) {
            allResult.append(resultArr.get(i)).append("\n");
        }
        return allResult.toString();
    }

    @PostMapping("/translate")
    @ResponseBody
    public Map<String, Object> doTranslate(
            @RequestParam String inputText,
            @RequestParam String from,
            @RequestParam String to) {
        Map<String, Object> map = new HashMap<>();
        // The response keeps ret -1 unless translation completes, in which case it becomes 0 and
        // data holds the text.
        map.put("ret", -1);
        if (StringUtils.isEmpty(inputText) || StringUtils.isEmpty(from) || StringUtils.isEmpty(to)) {
            map.put("msg", "参数不正确");
            return map;
        }
        try {
            log.info("{}->{} input:\n{}", from, to, inputText);
            String question = "";
            // 支持中日互译
            if ("ja".equals(from) && "zh".equals(to)) {
                question = "你是一个软件公司的资深日语翻译，请把下面内容翻译成中文：";
            } else if ("zh".equals(from) && "ja".equals(to)) {
                question = "你是一个软件公司的资深日语翻译，请把下面内容翻译成日语：";
            } else {
                throw new AppException("不支持的翻译");
            }
            // Each element of the returned list is sent as one separate LLM request.
            List<String> translateList = llmUtil.createTranslateRequestBody(question, inputText);
            String translateResult = translateAll(translateList);
            log.info("{}->{} result:\n{}", from, to, translateResult);
            map.put("ret", 0);
            map.put("data", translateResult);
        } catch (AppException e) {
            map.put("msg", e.getMessage());
        } catch (Exception e) {
            map.put("msg", "翻译失败");
            log.error("doTranslate", e);
        }
        return map;
    }
}
