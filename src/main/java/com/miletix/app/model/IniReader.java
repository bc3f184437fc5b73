/*
 * Parses an INI file in one pass in the constructor into a map of lowercased section names to
 * ordered key/value maps, then answers lookups from that map. Lines are BOM-stripped and trimmed,
 * blanks and comments skipped, section headers switch the current section, and key=value lines are
 * stored under it. Lookups lowercase both names, so they are case-insensitive.
 */
package com.miletix.app.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 轻量 INI 文件解析器
 *
 * 支持特性：
 *   - [section] 节头
 *   - key = value 格式（等号两侧空格自动去除）
 *   - 分号(;) 和 井号(#) 注释
 *   - 自动跳过 UTF-8 BOM
 */
public class IniReader {

    // 节名 → (key→value)
    private final Map<String, Map<String, String>> data = new LinkedHashMap<>();

    /**
     * 解析 INI 文件
     *
     * @param file    文件对象
     * @param charset 编码名称，如 "GBK"
     */
    public IniReader(File file, String charset) throws Exception {
        // 严格解码：不合该编码的字节抛出异常，而不是被替换；出错时也关闭文件
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), Charset.forName(charset).newDecoder()))) {

            String line;
            // The current section starts empty, so key lines that come before the first header are
            // dropped.
            String section = "";

            while ((line = br.readLine()) != null) {
                // 跳过 UTF-8 BOM（文件首字节为 EF BB BF）
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                line = line.trim();

                // 跳过空行
                if (line.isEmpty()) continue;

                // 跳过注释行（; 或 # 开头）
                if (line.startsWith(";") || line.startsWith("#")) continue;

                // 节头 [xxx]
                if (line.startsWith("[") && line.contains("]")) {
                    // The name is the text between '[' and the first ']', so "[LeShua] x" gives
                    // "leshua"; a header that appears again puts a fresh map in place of the
                    // earlier one, dropping its keys.
                    section = line.substring(1, line.indexOf(']')).toLowerCase().trim();
                    data.put(section, new LinkedHashMap<>());
                    continue;
                }

                // key = value
                if (line.contains("=")) {
                    // Splitting at the first '=' lets values hold '=', so "url = a?b=c" gives key
                    // "url" and value "a?b=c".
                    int idx = line.indexOf('=');
                    String key = line.substring(0, idx).trim().toLowerCase();
                    String val = line.substring(idx + 1).trim();
                    // 去除行尾注释（; 后面的内容）
                    int comment = val.indexOf(';');
                    // Only a ';' after the first value character cuts the value, so "8088 ; port"
                    // becomes "8088" while ";x" is kept whole; a '#' inside a value is never cut.
                    if (comment > 0) val = val.substring(0, comment).trim();
                    if (!section.isEmpty()) {
                        data.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, val);
                    }
                }
            }
        }
    }

    /** 读取字符串值，找不到或为空时返回 defVal */
    public String get(String section, String key, String defVal) {
        Map<String, String> sec = data.get(section.toLowerCase());
        if (sec == null) return defVal;
        String v = sec.get(key.toLowerCase());
        // A key present with an empty value gets the default, the same as a missing key.
        return (v != null && !v.isEmpty()) ? v : defVal;
    }

    /** 读取整数值，解析失败返回 defVal */
    public int getInt(String section, String key, int defVal) {
        try {
            // The default is turned into text and parsed back, so a missing key returns defVal,
            // and a value such as "abc" throws NumberFormatException and also returns defVal.
            return Integer.parseInt(get(section, key, String.valueOf(defVal)));
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    /** 输出全部已解析内容（调试用） */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> se : data.entrySet()) {
            sb.append("[").append(se.getKey()).append("]\n");
            for (Map.Entry<String, String> kv : se.getValue().entrySet()) {
                sb.append("  ").append(kv.getKey()).append("=").append(kv.getValue()).append("\n");
            }
        }
        return sb.toString();
    }
}
