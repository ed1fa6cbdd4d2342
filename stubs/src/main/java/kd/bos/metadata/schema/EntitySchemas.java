// Stand-in part of the host platform's metadata store: reads every entity schema file (schema/*.json on the
// classpath, format in schema-format.md) and builds the entity types from them.
package kd.bos.metadata.schema;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;

public final class EntitySchemas {

    private static final String SCHEMA_DIR = "schema";

    private static volatile EntitySchemas instance;

    /** lower-case number -> schema */
    private final Map<String, JSONObject> schemas;

    private final Map<String, MainEntityType> types = new ConcurrentHashMap<>();

    private final Map<String, MainEntityType> placeholderTypes = new ConcurrentHashMap<>();

    private EntitySchemas(Map<String, JSONObject> schemas) {
        this.schemas = schemas;
    }

    public static EntitySchemas get() {
        if (instance == null) {
            synchronized (EntitySchemas.class) {
                if (instance == null) {
                    instance = new EntitySchemas(readAll());
                }
            }
        }
        return instance;
    }

    public Collection<JSONObject> all() {
        return Collections.unmodifiableCollection(schemas.values());
    }

    /**
     * The schema of this entity number (case ignored), or null.
     */
    public JSONObject getSchema(String number) {
        return number == null ? null : schemas.get(number.toLowerCase(Locale.ROOT));
    }

    /**
     * True when the number names a schema with a table (an entity the ORM can load and save).
     */
    public boolean isEntity(String number) {
        JSONObject schema = getSchema(number);
        return schema != null && schema.getString("table") != null;
    }

    /**
     * The entity type of a schema with a table, built once; null when there is no such schema.
     */
    public MainEntityType getEntityType(String number) {
        if (!isEntity(number)) {
            return null;
        }
        return types.computeIfAbsent(number.toLowerCase(Locale.ROOT), key -> buildEntityType(schemas.get(key)));
    }

    /**
     * A type holding only a pk, for references to entities that have no schema file.
     */
    public MainEntityType getPlaceholderType(String number, Class<?> pkClass) {
        String key = number + "#" + pkClass.getSimpleName();
        return placeholderTypes.computeIfAbsent(key, k -> {
            MainEntityType type = new MainEntityType(number, null, "hmp");
            type.setDisplayName(new LocaleString(number));
            type.setPrimaryKey(pkClass == String.class ? new VarcharProp("id", "fid") : new LongProp("id", "fid"));
            return type;
        });
    }

    public boolean isPlaceholder(DynamicObjectType type) {
        return placeholderTypes.containsValue(type);
    }

    /**
     * Java type of the pk of an entity: String for "text" pks, Long otherwise (also when there is no schema).
     */
    public Class<?> getPkClass(String number) {
        JSONObject schema = getSchema(number);
        JSONObject pk = schema == null ? null : schema.getJSONObject("pk");
        return pk != null && "text".equalsIgnoreCase(pk.getString("type")) ? String.class : Long.class;
    }

    private MainEntityType buildEntityType(JSONObject schema) {
        String number = schema.getString("number");
        String table = schema.getString("table");
        MainEntityType type = new MainEntityType(number, table, schema.getString("dbRoute") == null ? "hmp" : schema.getString("dbRoute"));
        type.setDisplayName(new LocaleString(schema.getString("name") == null ? number : schema.getString("name")));
        JSONObject pk = schema.getJSONObject("pk");
        String pkName = pk == null || pk.getString("name") == null ? "id" : pk.getString("name");
        String pkColumn = pk == null || pk.getString("column") == null ? "fid" : pk.getString("column");
        type.setPrimaryKey(String.class.equals(getPkClass(number)) ? new VarcharProp(pkName, pkColumn) : new LongProp(pkName, pkColumn));
        addFields(type, schema.getJSONArray("fields"));
        addEntries(type, schema.getJSONArray("entries"), false);
        return type;
    }

    private void addEntries(DynamicObjectType owner, JSONArray entries, boolean sub) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String name = entry.getString("name");
            String parentColumn = entry.getString("parentColumn") != null ? entry.getString("parentColumn") : (sub ? "fentryid" : "fid");
            String pkColumn = entry.getString("pkColumn") != null ? entry.getString("pkColumn") : (sub ? "fdetailid" : "fentryid");
            EntryType entryType = new EntryType(name, entry.getString("table"), parentColumn);
            entryType.setParent(owner);
            entryType.setDisplayName(new LocaleString(entry.getString("displayName") == null ? name : entry.getString("displayName")));
            entryType.setPrimaryKey(new LongProp("id", pkColumn));
            addFields(entryType, entry.getJSONArray("fields"));
            addEntries(entryType, entry.getJSONArray("entries"), true);
            owner.addProperty(sub ? new SubEntryProp(name, entryType) : new EntryProp(name, entryType));
        }
    }

    private void addFields(DynamicObjectType owner, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            DynamicProperty property = buildField(owner, field);
            String displayName = field.getString("displayName");
            property.setDisplayName(new LocaleString(displayName == null ? property.getName() : displayName));
            owner.addProperty(property);
        }
    }

    private DynamicProperty buildField(DynamicObjectType owner, JSONObject field) {
        String name = field.getString("name");
        String type = field.getString("type") == null ? "text" : field.getString("type").toLowerCase(Locale.ROOT);
        String column = field.getString("column");
        String defaultColumn = "f" + name;
        DynamicSimpleProperty property;
        switch (type) {
            case "text":
                property = new TextProp(name, column == null ? defaultColumn : column);
                break;
            case "varchar":
                property = new VarcharProp(name, column == null ? defaultColumn : column);
                break;
            case "mulilangtext":
                property = new MuliLangTextProp(name, column == null ? defaultColumn : column);
                break;
            case "integer":
                property = new IntegerProp(name, column == null ? defaultColumn : column);
                break;
            case "long":
                property = new LongProp(name, column == null ? defaultColumn : column);
                break;
            case "decimal":
                property = new DecimalProp(name, column == null ? defaultColumn : column);
                break;
            case "boolean":
                property = new BooleanProp(name, column == null ? defaultColumn : column);
                break;
            case "date":
            case "datetime":
                property = new DateTimeProp(name, column == null ? defaultColumn : column);
                break;
            case "createdate":
                property = new CreateDateProp(name, column == null ? defaultColumn : column);
                break;
            case "modifydate":
                property = new ModifyDateProp(name, column == null ? defaultColumn : column);
                break;
            case "time":
                property = new TimeProp(name, column == null ? defaultColumn : column);
                break;
            case "combo":
            case "mulcombo":
                property = new ComboProp(name, column == null ? defaultColumn : column, comboItems(field.getJSONArray("items")));
                break;
            case "basedata":
            case "org": {
                String entity = field.getString("entity");
                String refColumn = column == null ? defaultColumn + "id" : column;
                IDataEntityProperty refIdProp = String.class.equals(getPkClass(entity))
                        ? new VarcharProp(name + "_id", refColumn) : new LongProp(name + "_id", refColumn);
                property = "org".equals(type)
                        ? new OrgProp(name, refColumn, entity, refIdProp, field.getString("orgFunc"))
                        : new BasedataProp(name, refColumn, entity, refIdProp);
                break;
            }
            case "mulbasedata":
                return buildMulBasedata(owner, field);
            default:
                throw new IllegalArgumentException("Unknown field type '" + type + "' of field " + name + " in " + owner.getName());
        }
        property.setEncrypt(field.getBooleanValue("encrypt"));
        return property;
    }

    private MulBasedataProp buildMulBasedata(DynamicObjectType owner, JSONObject field) {
        String name = field.getString("name");
        String entity = field.getString("entity");
        String table = field.getString("table") != null ? field.getString("table") : owner.getAlias() + "_" + name;
        DynamicObjectType itemType = new DynamicObjectType(name);
        itemType.setParent(owner);
        itemType.setPrimaryKey(new LongProp("pkid", "fpkid"));
        IDataEntityProperty refIdProp = String.class.equals(getPkClass(entity))
                ? new VarcharProp("fbasedataid_id", "fbasedataid") : new LongProp("fbasedataid_id", "fbasedataid");
        itemType.addProperty(new BasedataProp("fbasedataid", "fbasedataid", entity, refIdProp));
        return new MulBasedataProp(name, table, entity, itemType);
    }

    private static List<ValueMapItem> comboItems(JSONArray items) {
        List<ValueMapItem> result = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                result.add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
            }
        }
        return result;
    }

    private static Map<String, JSONObject> readAll() {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = EntitySchemas.class.getClassLoader();
            }
            Enumeration<URL> dirs = loader.getResources(SCHEMA_DIR);
            while (dirs.hasMoreElements()) {
                for (String text : readDir(dirs.nextElement())) {
                    JSONObject schema = JSON.parseObject(text, Feature.OrderedField);
                    String number = schema.getString("number");
                    if (number == null) {
                        throw new IllegalStateException("Schema without number: " + text);
                    }
                    // The first file found for a number wins (project classes come before the stubs on the class path).
                    result.putIfAbsent(number.toLowerCase(Locale.ROOT), schema);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the entity schema files", e);
        }
        return result;
    }

    private static List<String> readDir(URL url) throws IOException {
        List<String> texts = new ArrayList<>();
        if ("file".equals(url.getProtocol())) {
            Path dir = Paths.get(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8.name()));
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
                    texts.add(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                }
            }
        } else if ("jar".equals(url.getProtocol())) {
            URLConnection connection = url.openConnection();
            JarFile jar = ((JarURLConnection) connection).getJarFile();
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().startsWith(SCHEMA_DIR + "/") && entry.getName().endsWith(".json")) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return texts;
    }
}
