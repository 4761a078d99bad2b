package com.lorrazo.ebook;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers that walk a DOM tree one child element name at a time.
 */
public class DocumentParse {

	
	/**
	 * @param node
	 * @param tagNames   child tag path separated by "/", e.g. navLabel/text
	 * @return the text content of the matching node, or null
	 */
	public static String getSubNodeValueByName(Node node, String tagNames) {
		if (tagNames == null)
			return null;
		return getSubNodeValueByName(node, tagNames.split("/"));

	}

	/**
	 * Follows tagNames element by element from node; returns the last element
	 * found, or null if the path does not match.
	 */
	public static Node getSubNodeByName(Node node, String[] tagNames) {
		if (node == null || tagNames == null)
			return null;
		int pathlength = tagNames.length;
		boolean found = false;
		Node current = node;
		for (int i = 0; i < pathlength; i++) {
			NodeList ll = current.getChildNodes();
			if (ll == null)
				return null;
			found = false;
			// Children are scanned from last to first, so when siblings share a name the last one
			// wins; only element nodes can match.
			for (int j = ll.getLength() - 1; j > -1; j--) {
				if (ll.item(j).getNodeName().equals(tagNames[i])
						&& ll.item(j).getNodeType() == Node.ELEMENT_NODE) {
					found = true;
					current = ll.item(j);
					break;
				}
			}
			// A missing step ends the walk with found false, so null is returned; an empty path
			// also returns null, not node.
			if (!found)
				break;
		}
		if (found && current != null)
			return current;
		else
			return null;
	}

	/**
	 * @param node
	 * @param tagNames
	 * @return the node value plus its text and CDATA children, or null
	 */
	public static String getSubNodeValueByName(Node node, String[] tagNames) {
		StringBuffer sb = new StringBuffer();
		Node target = getSubNodeByName(node, tagNames);
		if (target != null) {

			NodeList ll = target.getChildNodes();
			ArrayList<Node> legalnodes = new ArrayList<Node>();
			Node child;

			int childCount = ll.getLength();
			for (int j = 0; j < childCount; j++) {
				child = ll.item(j);
				if (child.getNodeType() == Node.TEXT_NODE
						|| child.getNodeType() == Node.CDATA_SECTION_NODE)
					legalnodes.add(child);
			}

			// For an element the DOM node value is null, so the text comes only from its direct
			// text and CDATA children; text inside nested elements is left out.
			if (target.getNodeValue() != null)
				sb.append(target.getNodeValue());
			if (legalnodes != null && legalnodes.size() > 0) {
				Node destnode;
				for (int i = 0; i < legalnodes.size(); i++) {
					destnode = legalnodes.get(i);
					sb.append(destnode.getNodeValue());
				}
			}
			return sb.toString();
		} else
			return null;

	}

}
