/*
 * Converts between flat string maps and single-level XML of the form <xml><k>v</k>...</xml>.
 * mapToXml writes each value in CDATA. xmlToMap parses through parse, which turns off external
 * entities, and then reads only the root's direct child elements.
 */
package com.miletix.app.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML 工具（微信接口的请求/响应格式）
 *
 *   <xml><name>value</name>...</xml>
 */
public class XmlUtils {

    /** Map → XML，值放在 CDATA 中 */
    public static String mapToXml(Map<String, String> params) {
        StringBuilder sb = new StringBuilder("<xml>");
        // Element order follows the map's iteration order, and keys are written without escaping.
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A null value is written as an empty CDATA section. The split turns "a]]>b" into
            // "a]]]]><![CDATA[>b" inside the section, which reads back as "a]]>b".
            String v = e.getValue() == null ? "" : e.getValue();
            // "]]>" 会提前结束 CDATA，拆成两段
            sb.append('<').append(e.getKey()).append("><![CDATA[")
                    .append(v.replace("]]>", "]]]]><![CDATA[>"))
                    .append("]]></").append(e.getKey()).append('>');
        }
        return sb.append("</xml>").toString();
    }

    /** 解析 XML，关闭外部实体 */
    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Each feature is set in its own try so that a parser without that feature still
        // parses. The failure is ignored.
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false); }
        catch (Exception ignored) {}
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); }
        catch (Exception ignored) {}
        // Unlike the two features above, this call is not wrapped, so a failure here propagates to
        // the caller.
        factory.setExpandEntityReferences(false);
        // The string is encoded to UTF-8 bytes, and the parser decodes them from the byte stream.
        return factory.newDocumentBuilder().parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** XML → Map，取根元素下每个子元素的文本 */
    public static Map<String, String> xmlToMap(String xml) throws Exception {
        Document doc = parse(xml);
        Map<String, String> map = new HashMap<>();
        // Only direct children are read. Whitespace text between elements is skipped by the
        // ELEMENT_NODE check, getTextContent joins all nested text including CDATA, and with
        // duplicate element names the last one wins.
        NodeList children = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }
}
