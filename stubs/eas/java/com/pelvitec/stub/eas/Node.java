/*
 * STAND-IN: part of the local ActiveSync server stand-in (stubs/eas), not part of the app.
 * A WBXML element tree read and written with the project's own WbxmlReader and WbxmlWriter.
 */
package com.pelvitec.stub.eas;

import com.pelvitec.wbxml.WbxmlReader;
import com.pelvitec.wbxml.WbxmlWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Node
{
  /** Elements that hold elements; every other element holds text. */
  private static final Set<Integer> CONTAINERS = new HashSet<Integer>(Arrays.asList(
      5, 6, 7, 8, 9, 10, 15, 22, 23, 28, 29, 32, 33, // AirSync
      85, 87, // Contacts categories, children
      133, 134, 155, 162, 167, 168, 186, // Email
      263, 264, 270, 275, 276, 283, // Calendar
      325, 326, 330, // Move
      519, 521, 522, // MeetingResponse
      837, 841, 842, // Ping (a request Folder holds Id and Class)
      901, 902, 903, 906, 908, 909, // Provision
      965, 966, 967, 970, 973, 974, 975, // Search
      462, 463, 464, 465, 470, // FolderSync
      1093, 1098, 1102, 1103, // AirSyncBase
      1157, 1159, 1160, 1174, 1181, 1182, // Settings
      1285, 1286, 1288, 1291, 1294)); // ItemOperations

  final int tag;
  String text;
  final List<Node> children = new ArrayList<Node>();

  Node(int tag)
  {
    this.tag = tag;
  }

  Node(int tag, String text)
  {
    this.tag = tag;
    this.text = text;
  }

  Node add(Node child)
  {
    children.add(child);
    return this;
  }

  Node add(int tag, Object text)
  {
    if (text != null)
    {
      children.add(new Node(tag, String.valueOf(text)));
    }
    return this;
  }

  Node child(int tag)
  {
    for (Node n : children)
    {
      if (n.tag == tag)
      {
        return n;
      }
    }
    return null;
  }

  List<Node> all(int tag)
  {
    List<Node> found = new ArrayList<Node>();
    for (Node n : children)
    {
      if (n.tag == tag)
      {
        found.add(n);
      }
    }
    return found;
  }

  String text(int tag)
  {
    Node n = child(tag);
    return n == null ? null : n.text;
  }

  static Node parse(byte[] data) throws IOException
  {
    WbxmlReader reader = new WbxmlReader();
    reader.setInput(new ByteArrayInputStream(data));
    int root = reader.nextTag(0);
    if (root == WbxmlReader.END)
    {
      return null;
    }
    Node node = new Node(root);
    readChildren(reader, node);
    return node;
  }

  private static void readChildren(WbxmlReader reader, Node parent) throws IOException
  {
    while (reader.nextTag(parent.tag) != WbxmlReader.END)
    {
      Node child = new Node(reader.currentTag);
      parent.children.add(child);
      if (reader.isEmptyElement())
      {
        child.text = reader.readText();
      }
      else if (CONTAINERS.contains(child.tag))
      {
        readChildren(reader, child);
      }
      else
      {
        child.text = reader.readText();
      }
    }
  }

  byte[] toWbxml() throws IOException
  {
    WbxmlWriter writer = new WbxmlWriter();
    write(writer);
    writer.endDocument();
    return writer.toBytes();
  }

  private void write(WbxmlWriter writer) throws IOException
  {
    if (text != null && children.isEmpty())
    {
      writer.writeTag(tag, text);
      return;
    }
    writer.startTag(tag);
    for (Node n : children)
    {
      n.write(writer);
    }
    writer.endTag();
  }

  Node copy()
  {
    Node n = new Node(tag, text);
    for (Node c : children)
    {
      n.children.add(c.copy());
    }
    return n;
  }
}
