// Stand-in glue: reads this module's form metadata (src/main/resources/metadata/<formId>.txt) from the classpath.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Meta {

    private static final List<String> FIELD_TYPES = Arrays.asList(
            "text", "long", "int", "decimal", "date", "boolean", "combo", "mulcombo", "basedata");

    private static final Map<String, Meta> CACHE = new HashMap<>();

    private final String formId;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> converts = new LinkedHashMap<>();
    private final List<String> keys = new ArrayList<>();
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, String> args = new HashMap<>();
    private final Map<String, String> entryOf = new HashMap<>();
    private final Set<String> entries = new LinkedHashSet<>();
    private final DynamicObjectType type;
    private String entityId;

    private Meta(String formId, List<String> lines) {
        this.formId = formId;
        for (String line : lines) {
            parse(line.trim());
        }
        this.type = buildType();
    }

    /** The metadata of a form, or null when there is no file. */
    public static synchronized Meta of(String formId) {
        if (formId == null) {
            return null;
        }
        if (CACHE.containsKey(formId)) {
            return CACHE.get(formId);
        }
        Meta meta = read(formId);
        CACHE.put(formId, meta);
        return meta;
    }

    private static Meta read(String formId) {
        InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".txt");
        if (in == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Meta(formId, lines);
    }

    private void parse(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] t = line.split("\\s+", 3);
        if ("plugin".equals(t[0]) && t.length > 1) {
            plugins.add(t[1]);
            return;
        }
        if ("listplugin".equals(t[0]) && t.length > 1) {
            listPlugins.add(t[1]);
            return;
        }
        if ("entity".equals(t[0]) && t.length > 1) {
            entityId = t[1];
            return;
        }
        if ("convert".equals(t[0]) && t.length > 2) {
            converts.put(t[1], t[2].trim());
            return;
        }
        String key = t[0];
        String entry = null;
        int dot = key.indexOf('.');
        if (dot > 0) {
            entry = key.substring(0, dot);
            key = key.substring(dot + 1);
            entries.add(entry);
            entryOf.put(key, entry);
        }
        if (!types.containsKey(key)) {
            keys.add(key);
        }
        types.put(key, t.length > 1 ? t[1] : "");
        if (t.length > 2) {
            args.put(key, t[2].trim());
        }
    }

    /** The entity whose data the form shows: its own id unless an `entity` line names another form's (a change form). */
    public String getEntityId() {
        return entityId != null ? entityId : formId;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** sourceFormId -> conversion plug-in class. */
    public Map<String, String> getConverts() {
        return converts;
    }

    /** The entry a field belongs to; null for a header field or a control. */
    public String entryOf(String key) {
        return entryOf.get(key);
    }

    /** The field type or the control kind; "entry" for an entry that no line names; null when unknown. */
    public String typeOf(String key) {
        String t = types.get(key);
        if (t == null && entries.contains(key)) {
            return "entry";
        }
        return t;
    }

    public String argOf(String key) {
        return args.get(key);
    }

    private boolean isField(String key) {
        return FIELD_TYPES.contains(types.get(key));
    }

    public Set<String> getEntries() {
        return entries;
    }

    /** The data type: "id" plus the header fields; entries as collection properties whose rows have id, seq and the entry's fields. */
    public DynamicObjectType getType() {
        return type;
    }

    private DynamicObjectType buildType() {
        DynamicObjectType t = new DynamicObjectType(formId);
        t.addProperty(new DynamicProperty("id", "long"));
        Map<String, DynamicObjectType> rowTypes = new HashMap<>();
        for (String key : keys) {
            String entry = entryOf(key);
            if (entry != null && !rowTypes.containsKey(entry)) {
                DynamicObjectType rowType = new DynamicObjectType(entry);
                rowType.addProperty(new DynamicProperty("id", "long"));
                rowType.addProperty(new DynamicProperty("seq", "int"));
                rowTypes.put(entry, rowType);
                t.addProperty(new DynamicCollectionProperty(entry, rowType));
            }
            if (isField(key)) {
                (entry == null ? t : rowTypes.get(entry)).addProperty(field(key));
            }
        }
        return t;
    }

    private DynamicProperty field(String key) {
        String ft = types.get(key);
        if ("basedata".equals(ft)) {
            return new DynamicComplexProperty(key, args.get(key));
        }
        return new DynamicProperty(key, ft);
    }
}
