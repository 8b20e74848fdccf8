package com.torvevia.publisher.example;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import standin.FileStore;
import standin.Platform;

/**
 * Loads the stand-in repository from an XML file of objects and their properties (the format is told in the
 * README): {@code <object kind=".." id=".." name="..">} holding {@code <property name="..">value</property>},
 * {@code <bag name="..">} (nested properties), {@code <array name="..">} (items: {@code <item>} values or
 * {@code <bag>}s), {@code <file src=".."/>} (copied into the object's files) and {@code <table>} (the document's
 * data: {@code <column>} names, then {@code <row>}s of {@code <cell>}s).
 */
public class RepositoryLoader
{
    public static void load(File input) throws Exception
    {
        // The file is parsed anew on each call; rerun parses it again, so both work from the same
        // document.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
        for (Element object : children(root, "object"))
        {
            PropertyBag bag = Platform.repository().add(object.getAttribute("kind"));
            if (object.hasAttribute("id"))
            {
                bag.setProperty(PropertyIDs.SI_ID, Integer.valueOf(object.getAttribute("id")));
                // Clears any files held under this ID before the file children add new ones; this
                // happens only when the element carries an id.
                FileStore.deleteAll(bag.getInt(PropertyIDs.SI_ID));
            }
            if (object.hasAttribute("name"))
            {
                bag.setProperty(PropertyIDs.SI_NAME, object.getAttribute("name"));
            }
            // Relative src paths in file elements resolve against the input's own folder, e.g.
            // input/run.xml with src="terms.txt" reads input/terms.txt, whatever the working
            // directory.
            fill(bag, object, input.getAbsoluteFile().getParentFile());
            // Committed only after fill, so the stored object holds every property, nested bag,
            // array and file of the element.
            Platform.repository().commit(bag);
        }
    }

    /**
     * Sets the properties of the objects in the input's {@code <rerun>} element on the stored objects of those IDs;
     * false when there is none.
     */
    public static boolean rerun(File input) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
        // True as soon as one rerun element exists, even an empty one; several rerun elements are
        // all applied in document order.
        boolean found = false;
        for (Element rerun : children(root, "rerun"))
        {
            found = true;
            for (Element object : children(rerun, "object"))
            {
                // Here the id attribute is required, since parseInt fails on a missing one; fill
                // adds to or overwrites the stored object's properties and removes none.
                PropertyBag bag = Platform.repository().get(Integer.parseInt(object.getAttribute("id")));
                fill(bag, object, input.getAbsoluteFile().getParentFile());
                Platform.repository().commit(bag);
            }
        }
        return found;
    }

    /**
     * Dispatches on the child's tag; tags other than the five known ones are skipped without
     * error.
     */
    private static void fill(PropertyBag bag, Element element, File folder)
    {
        for (Element child : children(element, null))
        {
            String name = child.getAttribute("name");
            if (child.getTagName().equals("property"))
            {
                bag.setProperty(name, value(child));
            }
            else if (child.getTagName().equals("bag"))
            {
                // The nested bag is filled recursively with the same folder, so file paths inside
                // it resolve the same way.
                fill((PropertyBag) bag.getProperties(name, true), child, folder);
            }
            else if (child.getTagName().equals("array"))
            {
                fillArray(bag.addArray(name).getPropertyBag(), child, folder);
            }
            else if (child.getTagName().equals("file"))
            {
                addFile(bag, new File(folder, child.getAttribute("src")));
            }
            else if (child.getTagName().equals("table"))
            {
                addTable(bag, child);
            }
        }
    }

    private static void fillArray(PropertyBag array, Element element, File folder)
    {
        // Items are appended in document order, with SI_TOTAL as the helper's count key.
        PropertyArrayHelper items = new PropertyArrayHelper(array, PropertyIDs.SI_TOTAL);
        for (Element item : children(element, null))
        {
            if (item.getTagName().equals("bag"))
            {
                // A bag item gets the full fill treatment, so array entries can hold nested bags,
                // arrays, files or tables.
                fill(items.add(null, Property.BAG).getPropertyBag(), item, folder);
            }
            else
            {
                items.add(value(item));
            }
        }
    }

    /** Whole numbers are Integers, true and false Booleans, the rest Strings (type="string" keeps the text). */
    private static Object value(Element element)
    {
        String text = element.getTextContent().trim();
        // Checked first, so a value such as 42 or true with type="string" stays text.
        if ("string".equals(element.getAttribute("type")))
        {
            return text;
        }
        // At most nine digits, so any match fits an int: -42 becomes Integer -42, 007 becomes 7,
        // while 1234567890 or +5 stay Strings.
        if (text.matches("-?\\d{1,9}"))
        {
            return Integer.valueOf(text);
        }
        // Case-sensitive: True or FALSE stay Strings.
        if (text.equals("true") || text.equals("false"))
        {
            return Boolean.valueOf(text);
        }
        return text;
    }

    private static void addFile(PropertyBag bag, File source)
    {
        // Uses the bag's SI_ID, so the files are stored under the ID set in load or already held
        // by the stored object in rerun.
        int id = bag.getInt(PropertyIDs.SI_ID);
        FileStore.add(id, source, source.getName());
        PropertyBag files = (PropertyBag) bag.getProperties(PropertyIDs.SI_FILES, true);
        // Files are numbered in order: with SI_NUM_FILES already 1, the next file is named under
        // SI_FILE2 and the count becomes 2.
        int count = files.getInt(PropertyIDs.SI_NUM_FILES) + 1;
        files.setProperty("SI_FILE" + count, source.getName());
        files.setProperty(PropertyIDs.SI_NUM_FILES, count);
    }

    /** The data as SI_DATA: SI_COLUMNS (names) and SI_ROWS (arrays of cell values). */
    private static void addTable(PropertyBag bag, Element table)
    {
        PropertyBag data = (PropertyBag) bag.getProperties("SI_DATA", true);
        PropertyArrayHelper columns = new PropertyArrayHelper(data.addArray("SI_COLUMNS").getPropertyBag(),
            PropertyIDs.SI_TOTAL);
        PropertyArrayHelper rows = new PropertyArrayHelper(data.addArray("SI_ROWS").getPropertyBag(),
            PropertyIDs.SI_TOTAL);
        for (Element column : children(table, "column"))
        {
            columns.add(column.getTextContent().trim());
        }
        // Rows are not checked against the columns; each row keeps as many cells as it has.
        for (Element row : children(table, "row"))
        {
            PropertyBag rowBag = rows.add(null, Property.BAG).getPropertyBag();
            // Each row's bag starts with SI_TOTAL 0, so its cell count begins at zero before the
            // cells are appended.
            rowBag.setProperty(PropertyIDs.SI_TOTAL, 0);
            PropertyArrayHelper cells = new PropertyArrayHelper(rowBag, PropertyIDs.SI_TOTAL);
            for (Element cell : children(row, "cell"))
            {
                cells.add(value(cell));
            }
        }
    }

    /**
     * Only direct children that are elements count, so text, whitespace and comments are skipped;
     * a null tag accepts every element, and the list keeps document order.
     */
    private static Iterable<Element> children(Element parent, String tag)
    {
        java.util.List<Element> result = new java.util.ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName())))
            {
                result.add((Element) node);
            }
        }
        return result;
    }
}
