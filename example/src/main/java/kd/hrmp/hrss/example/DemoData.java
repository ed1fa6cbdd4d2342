/*
 * Turns the JSON files under the classpath directory demo into saved ORM rows. load takes the file
 * texts from readFiles, parses each one keeping key order, and gives each row an empty object from
 * HRBaseServiceHelper. fill copies the row's fields into that object and recurses into entry rows.
 * convert turns plain values into the property's Java type, with toDate choosing the date pattern.
 * Each entity's rows are saved in one batch before the next entity of the file is read.
 */
package kd.hrmp.hrss.example;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The demo data set that ships with the example: every classpath file demo/*.json, in file-name order. A file maps
 * entity numbers to their rows (in the order given, so referenced rows come first); a row maps field names to
 * values. References are given by id, entries as nested lists of rows, multi-select base data as lists of ids, dates
 * as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". Rows are saved through the ORM (HRBaseServiceHelper).
 */
public class DemoData {

    /**
     * Used both to find the directories through getResources and as the prefix of jar entry names
     * and resource paths.
     */
    private static final String DEMO_DIR = "demo";

    private DemoData() {
    }

    /**
     * Saves every row of every demo file; returns the number of rows saved per entity, in load order.
     */
    public static Map<String, Integer> load() {
        // Insertion order keeps the first-load order of entity numbers; merge adds up counts for
        // an entity that appears in several files, e.g. 3 rows in one file and 2 in a later one
        // give 5.
        Map<String, Integer> counts = new LinkedHashMap<>(16);
        for (String text : readFiles()) {
            // Feature.OrderedField keeps the JSON key order, so entities are saved in the order
            // the file lists them and fields are set in row order.
            JSONObject file = JSON.parseObject(text, Feature.OrderedField);
            for (Map.Entry<String, Object> entity : file.entrySet()) {
                String entityNumber = entity.getKey();
                JSONArray rows = (JSONArray) entity.getValue();
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                DynamicObject[] objects = new DynamicObject[rows.size()];
                for (int i = 0; i < rows.size(); i++) {
                    objects[i] = helper.generateEmptyDynamicObject();
                    fill(objects[i], rows.getJSONObject(i));
                }
                // One save per entity per file, so rows saved here can already be referenced by
                // entities that come later in the same file or in later files.
                helper.save(objects);
                counts.merge(entityNumber, objects.length, Integer::sum);
            }
        }
        return counts;
    }

    private static void fill(DynamicObject object, JSONObject row) {
        DynamicObjectType type = object.getDataEntityType();
        for (Map.Entry<String, Object> value : row.entrySet()) {
            String name = value.getKey();
            DynamicProperty property = type.getProperty(name);
            // An unknown field stops the whole load with the entity and field name instead of
            // dropping the value.
            if (property == null) {
                throw new IllegalArgumentException("demo data: " + type.getName() + " has no field " + name);
            }
            // Multi-select base data: each id in the JSON array becomes a new collection row with
            // fbasedataid set to it, in array order.
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection items = object.getDynamicObjectCollection(name);
                for (Object id : (JSONArray) value.getValue()) {
                    DynamicObject item = new DynamicObject(items.getDynamicObjectType());
                    item.set("fbasedataid", id);
                    items.add(item);
                }
            } else if (property.getItemTypeOrNull() != null) {
                DynamicObjectCollection entryRows = object.getDynamicObjectCollection(name);
                JSONArray rows = (JSONArray) value.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject entryRow = new DynamicObject(entryRows.getDynamicObjectType());
                    fill(entryRow, rows.getJSONObject(i));
                    entryRows.add(entryRow);
                }
            } else {
                object.set(name, convert(property, value.getValue()));
            }
        }
    }

    private static Object convert(DynamicProperty property, Object value) {
        // Null passes through, and base data references are set to the id exactly as parsed from
        // JSON, without conversion.
        if (value == null || property instanceof BasedataProp) {
            return value;
        }
        if (property instanceof DateTimeProp) {
            return toDate(value.toString());
        }
        // Conversions go through toString, so a JSON number and a quoted number both work: 25 or
        // "25" gives Integer 25, while non-numeric text throws NumberFormatException.
        if (property instanceof IntegerProp) {
            return Integer.valueOf(value.toString());
        }
        if (property instanceof DecimalProp) {
            return new BigDecimal(value.toString());
        }
        if (property instanceof LongProp) {
            return Long.valueOf(value.toString());
        }
        // Boolean.valueOf yields true only for "true" in any letter case; every other text gives
        // false.
        if (property instanceof BooleanProp) {
            return Boolean.valueOf(value.toString());
        }
        // Any other property type gets the value's text form.
        return value.toString();
    }

    private static Date toDate(String text) {
        // Text length picks the pattern: a 10-character date-only text uses yyyy-MM-dd, and any
        // longer text uses the date-time pattern.
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("demo data: bad date " + text, e);
        }
    }

    /**
     * The texts of the demo files on the classpath (a directory or a jar), ordered by file name.
     */
    private static List<String> readFiles() {
        List<String> names = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        try {
            // getResources returns every classpath root that has a demo directory, so files from
            // several roots, directories and jars alike, are merged into one list.
            Enumeration<URL> dirs = DemoData.class.getClassLoader().getResources(DEMO_DIR);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                // Files.list reads only the directory's direct entries, not subdirectories; names
                // are rebuilt relative to the classpath root so they can be loaded as resources.
                if ("file".equals(url.getProtocol())) {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        names.addAll(files.map(file -> DEMO_DIR + "/" + file.getFileName()).collect(Collectors.toList()));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    // For a jar, every entry under demo/ is taken, including the directory entry
                    // itself and nested paths.
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(DEMO_DIR + "/")) {
                            names.add(name);
                        }
                    }
                }
            }
            // Filtering after both branches drops directory entries and every file that is not
            // JSON.
            names.removeIf(name -> !name.endsWith(".json"));
            // Sorting the full names fixes the load order across files, so a prefix such as 10-
            // loads before 60-.
            Collections.sort(names);
            for (String name : names) {
                try (InputStream in = DemoData.class.getClassLoader().getResourceAsStream(name)) {
                    texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | URISyntaxException e) {
            // I/O and URI errors are wrapped in an unchecked exception, so load declares no
            // checked exceptions.
            throw new IllegalStateException("cannot read the demo data files", e);
        }
        return texts;
    }
}
