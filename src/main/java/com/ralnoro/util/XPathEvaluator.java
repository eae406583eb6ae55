package com.ralnoro.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for evaluating XPath expressions. It uses exactly one context (setContext)
 * which might be any DOM object (e.g. part of a larger document, OR
 * an entire document)
 *
 */
public class XPathEvaluator {
	private final XPathFactory factory = XPathFactory.newInstance();
	/**
	 * A JAXP XPath object is not thread-safe, so each instance should be used from one thread at a
	 * time.
	 */
	XPath xpath;
	private Object context;
	
	public XPathEvaluator() {
		xpath = factory.newXPath();
	}

	/**
	 * Set the context object the expressions are evaluated against
	 * @param context
	 */
	public void setContext(Object context) {
	   this.context = context;
	}

	/**
	 * Evaluate an XPath expression and get back a NodeList object
	 * @param pathExpr
	 * @return the matching nodes
	 * @throws XPathExpressionException
	 */
	public NodeList evaluateToNodeList(String pathExpr) throws XPathExpressionException {
	   // NODESET makes evaluate return a NodeList, which is what makes this cast valid.
	   return (NodeList) xpath.evaluate(pathExpr, context, XPathConstants.NODESET);
	}
	   
	/**
	 * Evaluate an XPath expression, but expect only one object back.
	 * @param pathExpr
	 * @return the matching node
	 * @throws XPathExpressionException
	 */
	public Node evaluateToNode(String pathExpr) throws XPathExpressionException  {
	   // NODE yields the first matching node in document order, or null when nothing matches.
	   return (Node) xpath.evaluate(pathExpr, context, XPathConstants.NODE);
	}
	   
	/**
	 * Evaluate an XPath expression, but expect String back (e.g name="true")
	 * @param pathExpr
	 * @return the string result
	 * @throws XPathExpressionException
	 */
	public String evaluateToString(String pathExpr) throws XPathExpressionException {
	   // STRING yields an empty string, not null, when nothing matches.
	   return (String) xpath.evaluate(pathExpr, context, XPathConstants.STRING);
	}

	/**
	 * Evaluate an XPath expression, but expect a number back
	 * @param pathExpr
	 * @return the numeric result
	 * @throws XPathExpressionException
	 */
	public Number evaluateToNumber(String pathExpr) throws XPathExpressionException {
	   // NUMBER yields a Double, which is NaN when the result is not numeric.
	   return (Number) xpath.evaluate(pathExpr, context, XPathConstants.NUMBER);
	}
}
