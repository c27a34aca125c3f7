/*
 * Builds and sends request bodies to a language-model service, using an LLMClient built from the
 * toolbox.llm.* settings. At startup init sends a probe question and records in hasClient whether
 * it succeeded. sendBody then refuses to run unless that probe passed, while sendQuestions has no
 * such check. Each call builds a new client, so no client state is kept between requests.
 * createTranslateRequestBody packs lines of text into as few bodies as fit under maxBodyBytes.
 */
package cbai.web.app.common.util;

import cbai.util.StringUtils;
import cbai.util.llm.LLMClient;
import cbai.util.llm.LLMResult;
import cbai.web.exception.AppException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LLMUtil {
    
    private static final Logger log = LoggerFactory.getLogger(LLMUtil.class);

    @Value("${toolbox.llm.apiUrl}")
    private String apiUrl;
    @Value("${toolbox.llm.model}")
    private String model;
    @Value("${toolbox.llm.apiKey}")
    private String apiKey;
    /**
     * maxBodyBytes is an Integer so that a missing or non-positive value can switch off splitting
     * in createTranslateRequestBody.
     */
    @Value("${toolbox.llm.maxBodyBytes}")
    private Integer maxBodyBytes;

    // true:不启用深度思考
    private boolean noThink = true;

    // 是否有个LLMClient
    private boolean hasClient = false;

    /**
     * 初期化
     */
    @PostConstruct
    public void init() {
        // Any failure in the probe is caught and logged, so bean creation still goes on, and
        // hasClient stays false.
        try {
            // 发送测试问题来看是否有个Client
            hasClient = sendQuestions("who are you?").isSucceed();
            if (hasClient) {
                log.info("大模型初期化成功,{} {} {}", apiUrl, model, maxBodyBytes);
            } else {
                log.warn("大模型初期化失败,{}", apiUrl);
            }
        } catch (Exception e) {
            log.error("大模型初期化失败", e);
        }
    }

    /**
     * 创建LLMClient
     * 
     * @return LLMClient
     */
    private LLMClient createLLMClient() {
        return new LLMClient(apiUrl, model, apiKey);
    }

    /**
     * 发问题
     * 
     * @param questions 问题（多条）
     * @return 结果
     */
    public LLMResult sendQuestions(String... questions) {
        // This path does not check hasClient, which is what lets init use it before hasClient is
        // set.
        return createLLMClient().sendBody(createBody(questions));
    }

    /**
     * 创建发送的body
     * 
     * @param questions 问题（多条）
     * @return Body
     */
    public String createBody(String... questions) {
        // noThink is only set at its declaration, so this branch is always taken. For example
        // ("Q", "text") is sent as ("Q", "text", "/no_think").
        if (noThink) {
            // 定义新的数组长度为原数组长度加1
            String[] newQuestion = new String[questions.length + 1];
            // 复制原数组中的元素到新数组
            System.arraycopy(questions, 0, newQuestion, 0, questions.length);
            // 在新数组的末尾添加一个元素
            newQuestion[newQuestion.length - 1] = "/no_think";
            return createLLMClient().createRequestBody(newQuestion);
        }
        return createLLMClient().createRequestBody(questions);
    }

    /**
     * 发Body
     * 
     * @param body 请求体
     * @return 查询结果
     */
    public LLMResult sendBody(String body) {
        // Callers get an AppException instead of a request whenever the startup probe failed.
        if (!hasClient) {
            throw new AppException("大模型初期化失败");
        }
        return createLLMClient().sendBody(body);
    }

    public boolean hasClient() {
        return hasClient;
    }

    /**
     * 创建翻译请求体
     * 
     * @param question  问题
     * @param inputText 原文（可能是多行）
     * @return 发给大模型的请求体（可能是多个）
     */
    public List<String> createTranslateRequestBody(String question, String inputText) {
        List<String> lines = new ArrayList<>();

        // maxBodyBytes没设置，不对原文进行拆分
        if (maxBodyBytes == null || maxBodyBytes < 1) {
            lines.add(createBody(question, inputText));
            return lines;
        }

        // CRs are removed so CRLF and LF text split alike. Blank lines are skipped below and do
        // not appear in any body.
        String[] rawLines = inputText.replaceAll("\r", "").split("\n");
        int lineNum = 0;
        StringBuilder buffer = new StringBuilder();
        for (String rawLine : rawLines) {
            // The counter still advances on blank lines, so the error message names the 1-based
            // line in the original text.
            lineNum++;

            // 空行
            if (StringUtils.isEmpty(rawLine)) {
                continue;
            }

            // 当前单行数据制作body检查
            String body = createBody(question, rawLine);
            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
            // A single line whose own body is too big cannot be split any further. The error shows
            // at most its first 10 characters.
            if (bodyBytes.length > maxBodyBytes) {
                String err = rawLine.substring(0, Math.min(rawLine.length(), 10));
                throw new AppException(String.format("第%d行内容太长，请分隔后再试. [%s]", lineNum, err));
            }

            if (buffer.length() == 0) {
                // 初次进入,由于已经检查了body都没超长，所以不检查直接放进buffer
                buffer.append(rawLine);
            } else {
                // 检查合并后的body是否超长
                String merged = buffer.toString() + "\n " + rawLine;
                // Lines are joined with "\n " and the full body, including the question and
                // "/no_think", is measured. For example, with a limit of 100 and single-line
                // bodies of 60 bytes, no two lines fit together, so each line becomes its own
                // body.
                body = createBody(question, merged);
                bodyBytes = body.getBytes(StandardCharsets.UTF_8);
                if (bodyBytes.length <= maxBodyBytes) {
                    // 没超长，放进buffer
                    buffer.setLength(0);
                    buffer.append(merged);
                } else {
                    // 超长，将buffer中存留的创建body放进lines
                    lines.add(createBody(question, buffer.toString()));
                    // 单独行重新放进buffer
                    buffer.setLength(0);
                    buffer.append(rawLine);
                }
            }
        }

        // Flushes the last group. Empty or all-blank input gives an empty list, not one empty
        // body.
        if (buffer.length() > 0) {
            lines.add(createBody(question, buffer.toString()));
        }

        return lines;
    }

}
