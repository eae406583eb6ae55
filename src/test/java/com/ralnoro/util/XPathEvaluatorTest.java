/*
 * Parses a document with two ads and sets it as the evaluator's context, then checks each kind of
 * result: a node list of both ads, the single node with id 2, the text of the first ad, and the
 * sum of the ids.
 */
package com.ralnoro.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class XPathEvaluatorTest {

    @Test
    public void evaluatesToNodeListNodeStringAndNumber() throws Exception {
        XPathEvaluator evaluator = new XPathEvaluator();
        evaluator.setContext(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<ads><ad id='1'>first</ad><ad id='2'>second</ad></ads>".getBytes(StandardCharsets.UTF_8))));
        assertEquals(2, evaluator.evaluateToNodeList("//ad").getLength());
        assertEquals("second", evaluator.evaluateToNode("//ad[@id='2']").getTextContent());
        // The string result is the text of the first ad matched.
        assertEquals("first", evaluator.evaluateToString("//ad[1]"));
        // The ids 1 and 2 sum to 3; a delta of 0 requires exactly 3.0.
        assertEquals(3.0, evaluator.evaluateToNumber("sum(//ad/@id)").doubleValue(), 0);
    }
}
