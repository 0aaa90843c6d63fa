/*
 * Parses an XML string into a list of maps: one map for each item element found anywhere under the
 * root, mapping each child element's name to its first child node's value. All the work happens in
 * the constructor, which stores the maps in parseResults and keeps the root so parseByTagName can
 * fetch other elements later. A parse failure is printed and leaves parseResults empty.
 */
package com.zentevel.pocketmed;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMParser{
	private Element root;
	private NodeList nodelist;
	private final String defaultElementTagName="item";
	public ArrayList<HashMap<String, String>> parseResults;
		
	public DOMParser(String raw){
		parseResults = new ArrayList<HashMap<String, String>>();
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities from being resolved where the parser allows it
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
		    // The string is turned into UTF-8 bytes before the parser reads it.
		    Document document = builder.parse(new ByteArrayInputStream(raw.getBytes("utf-8")));
			root = document.getDocumentElement();
			// getElementsByTagName matches at any depth in document order, so nested item elements
			// are collected as well.
			nodelist = root.getElementsByTagName(defaultElementTagName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(nodelist!=null){
			for (int i = 0; i < nodelist.getLength(); i++) {
				Element item = (Element) nodelist.item(i);
				NodeList insideItem = item.getChildNodes();
				HashMap<String, String> hashmap = new HashMap<String, String>();				
				// Only element children become keys; whitespace text between them is skipped, and
				// a repeated child name keeps its last value. For example,
				// <item><name>A</name><note/></item> gives {name=A, note=null}.
				for(int j=0;j<insideItem.getLength();++j){
					if(insideItem.item(j).getNodeType()==Node.ELEMENT_NODE){
						String keyName=insideItem.item(j).getNodeName();
						String keyValue=null;
						if(insideItem.item(j).getChildNodes().item(0)!=null){
							// Only the first child node is read; if it is an element rather than
							// text, its node value is null.
							keyValue=insideItem.item(j).getChildNodes().item(0).getNodeValue();
						}
						hashmap.put(keyName, keyValue);
					}
				}
				parseResults.add(hashmap);
			}
		}
	}
	
	public NodeList parseByTagName(String tagName){
		NodeList n=null;
		try{
			// If the constructor failed, root is null; the resulting exception is caught and null
			// is returned.
			n = root.getElementsByTagName(tagName);
		}catch(Exception e){
			e.printStackTrace();
		}
		return n;
	}
}
