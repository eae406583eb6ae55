/*
 * Loads an XML message catalogue from the classpath once, when the object is built, and looks up
 * localized messages by id. getSCSMessage stores the id in a field, then runs an XPath query whose
 * $msgId and $langId variables are answered by resolveVariable on this same object. The field must
 * be set before evaluation, and concurrent calls share it. After the lookup, each "<arg>"
 * placeholder is filled in order from the argument array.
 */
package com.ralnoro.lang;

import java.io.IOException;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class LanguageManager implements XPathVariableResolver {
    private Document xmlDoc = null;
    /**
     * Set by each lookup just before the query runs, and read back by resolveVariable during
     * evaluation.
     */
    private String msgId;
    /**
     * Element name picked under each string entry; no shown code changes it from "eng".
     */
    private String langId = "eng";

    public LanguageManager() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
            // On a parser, parse or I/O failure, the message is printed and xmlDoc stays null.
            xmlDoc = db.parse(this.getClass().getResourceAsStream("/com/ralnoro/lang/lang.xml"));
        } catch (ParserConfigurationException e) {
            System.out.println(e.getMessage());
        } catch (SAXException e) {
            System.out.println(e.getMessage());
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    public String getSCSMessage(String msgId, String[] argArray) {
        String val = "";
        
        // Has to come before evaluate, because the resolver reads this field while the expression
        // runs.
        this.msgId = msgId;
        
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        xpath.setXPathVariableResolver(this);
        
        try {
            // Selects the child of the matching string entry whose element name equals the
            // language id; evaluate returns the text of the first match, or "" when none matches.
            XPathExpression xpathExp = xpath.compile("//string[@id = $msgId]/*[name() = $langId]");
            val = xpathExp.evaluate(xmlDoc);
        }
        catch (XPathExpressionException ex) {
            System.out.println(ex.getMessage());
        }
        
        // Each argument fills the leftmost remaining "<arg>", and arguments left over once none
        // remain are ignored. For example, "Saved <arg> of <arg>" with {"3","5"} gives "Saved 3 of
        // 5". quoteReplacement keeps any $ or \ in an argument literal.
        for(String arg : argArray) {
        	int loc = val.indexOf("<arg>");
        	
        	if(loc != -1) {
        		val = val.replaceFirst("<arg>", Matcher.quoteReplacement(arg));
        	}
        }
        
        return val;
    }

    /**
     * With no arguments, any "<arg>" markers are returned unchanged.
     */
    public String getSCSMessage(String msgId) {
        return getSCSMessage(msgId, new String[0]);
    }

    @Override
    public Object resolveVariable(QName variableName) {
        if (variableName.getLocalPart().equals("msgId")) {
            return msgId;
        }
        else if (variableName.getLocalPart().equals("langId")) {
            return langId;
        }
        else {
            // Any other variable name resolves to null.
            return null;
        }
    }
}
