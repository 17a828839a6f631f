// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.solrafen.norranex.backend.BackendServer.ApiError;

/**
 * The records of the datasources that the app configuration defines ("dataSources": [{"id", "fields":
 * [{"Id", "Name", "FieldType"}]}]): listOperation, packageRequest and listCustomOperation.
 * Every record has the system fields norranex_primary_key, norranex_userid and norranex_last_update.
 */
public class DataSources {

    static final String PRIMARY_KEY = "norranex_primary_key";
    private static final String USER_ID = "norranex_userid";
    private static final String LAST_UPDATE = "norranex_last_update";
    private static final int DATA_SOURCE_ERROR = 37;
    private static final int UPLOAD_DATA_DUPLICATE_COLUMN = 23;
    private static final int UPLOAD_DATA_NO_COLUMN = 24;
    private static final int UPLOAD_DATA_INCORRECT_FILE_FORMAT = 25;
    private static final int ERROR_CUSTOM = -100;
    private static final Pattern FUNCTION = Pattern.compile("(\\w+)\\((.*)\\)");
    private static final Pattern DISTANCE = Pattern.compile("(-?[\\d.]+),(-?[\\d.]+):([\\d.]+)");

    private final BackendServer server;
    private final Map<Integer, List<Map<String, String>>> tables = new HashMap<>();
    private int nextKey = 1;

    DataSources(BackendServer server) {
        this.server = server;
    }

    synchronized JsonObject listOperation(Json.Params p, BackendServer.Upload file) {
        int dataSourceId = Integer.parseInt(p.required("datasourceId"));
        Map<String, JsonObject> fields = fields(dataSourceId);
        List<Map<String, String>> table = table(dataSourceId);
        String operation = p.required("operation");
        switch (operation) {
            case "select":
                return select(fields, table, p);
            case "aggregate":
                return aggregate(filter(fields, table, p.json("whereClause")), p.required("function"));
            case "add":
                return add(fields, table, object(p.json("setClause")), p.string("userId"));
            case "update":
                return update(fields, filter(fields, table, p.json("whereClause")), object(p.json("setClause")));
            case "delete":
                List<Map<String, String>> removed = filter(fields, table, p.json("whereClause"));
                table.removeAll(removed);
                return ids(removed);
            case "multipleadd":
                return multipleAdd(fields, table, p, file);
            default:
                throw new ApiError(400, DATA_SOURCE_ERROR, "Unknown operation " + operation, -1);
        }
    }

    /** commands = {"commands": [{"id", "cmd": "listOperation", ...}]}; answers {id: answer of the command} */
    synchronized JsonObject packageRequest(Json.Params p) {
        JsonObject answer = new JsonObject();
        for (JsonElement element : object(p.json("commands")).getAsJsonArray("commands")) {
            JsonObject command = element.getAsJsonObject();
            JsonObject params = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : p.values.entrySet()) {
                params.add(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, JsonElement> entry : command.entrySet()) {
                params.add(entry.getKey(), entry.getValue());
            }
            String id = Json.string(command, "id", "");
            try {
                if (!"listOperation".equals(Json.string(command, "cmd", ""))) {
                    throw new ApiError(400, 0, "Unknown command " + Json.string(command, "cmd", ""));
                }
                answer.add(id, listOperation(new Json.Params(params), null));
            } catch (ApiError e) {
                answer.add(id, e.toJson());
            }
        }
        return answer;
    }

    /**
     * A custom command of a form: "add" adds the inputs (inputClause, keyed by field id or name) as a
     * record; "update" and "delete" change the record whose primary key setClause holds.
     */
    synchronized JsonObject listCustomOperation(Json.Params p) {
        int dataSourceId = Integer.parseInt(p.required("datasourceId"));
        Map<String, JsonObject> fields = fields(dataSourceId);
        List<Map<String, String>> table = table(dataSourceId);
        JsonObject inputs = new JsonObject();
        for (Map.Entry<String, JsonElement> input : object(p.json("inputClause")).entrySet()) {
            String fieldId = fieldId(fields, input.getKey());
            if (fieldId != null) {
                inputs.add(fieldId, input.getValue());
            }
        }
        String operation = p.required("operation");
        String key = Json.string(object(p.json("setClause")), PRIMARY_KEY, "");
        List<Map<String, String>> record = new ArrayList<>();
        for (Map<String, String> row : table) {
            if (row.get(PRIMARY_KEY).equals(key)) {
                record.add(row);
            }
        }
        String error = null;
        if ("add".equals(operation)) {
            add(fields, table, inputs, p.string("userId"));
        } else if (!"update".equals(operation) && !"delete".equals(operation)) {
            error = "Unknown operation " + operation;
        } else if (record.isEmpty()) {
            error = "No record has the key " + key;
        } else if ("update".equals(operation)) {
            update(fields, record, inputs);
        } else {
            table.removeAll(record);
        }
        JsonObject result = new JsonObject();
        result.addProperty("code", error == null ? 0 : ERROR_CUSTOM);
        if (error == null) {
            result.addProperty("needUpdate", true);
        } else {
            result.addProperty("message", error);
        }
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        return answer;
    }

    private JsonObject select(Map<String, JsonObject> fields, List<Map<String, String>> table, Json.Params p) {
        List<Map<String, String>> rows = filter(fields, table, p.json("whereClause"));
        JsonElement orderBy = p.json("orderBy");
        if (orderBy != null) {
            rows.sort(order(orderBy.getAsJsonObject().getAsJsonArray("orderBy")));
        }
        JsonElement groupBy = p.json("groupBy");
        JsonElement aggregations = p.json("aggregations");
        if (groupBy != null && aggregations != null) {
            rows = group(rows, object(groupBy).getAsJsonArray("fields"), object(aggregations).getAsJsonArray("functions"));
        }
        // start is a page number, as the app counts its pages
        int pageSize = p.integer("pageSize", Integer.MAX_VALUE);
        int start = (int) Math.min((long) Math.max(p.integer("start", 0), 0) * pageSize, rows.size());
        JsonArray items = new JsonArray();
        for (Map<String, String> row : rows.subList(start, (int) Math.min((long) start + pageSize, rows.size()))) {
            JsonObject item = new JsonObject();
            for (Map.Entry<String, String> value : row.entrySet()) {
                item.addProperty(value.getKey(), value.getValue());
            }
            items.add(item);
        }
        JsonObject list = new JsonObject();
        list.addProperty("total", String.valueOf(rows.size()));
        list.add("item", items);
        JsonObject answer = new JsonObject();
        answer.add("list", list);
        return answer;
    }

    /**
     * groupBy = {"fields": [fieldId]}, aggregations = {"functions": ["sum(Hours)"]}: one row per group, in the
     * order the groups first come, with the fields' values and each function's value as function_field
     * ("sum_Hours"), as the app's local implementation groups them.
     */
    private static List<Map<String, String>> group(List<Map<String, String>> rows, JsonArray fields, JsonArray functions) {
        if (fields == null || functions == null || fields.size() == 0 || functions.size() == 0) {
            return rows;
        }
        Map<List<String>, List<Map<String, String>>> groups = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            List<String> key = new ArrayList<>();
            for (JsonElement field : fields) {
                key.add(row.containsKey(field.getAsString()) ? row.get(field.getAsString()) : "");
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (Map.Entry<List<String>, List<Map<String, String>>> group : groups.entrySet()) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                row.put(fields.get(i).getAsString(), group.getKey().get(i));
            }
            for (JsonElement function : functions) {
                Matcher matcher = FUNCTION.matcher(function.getAsString());
                String name = matcher.matches() ? matcher.group(1).toLowerCase(Locale.US) + "_" + matcher.group(2) : function.getAsString();
                row.put(name, aggregateValue(group.getValue(), function.getAsString()));
            }
            result.add(row);
        }
        return result;
    }

    /** function: first|last|count|avg|max|min|sum(fieldId); answers {"result":{"value"}}, "_nodata_" for no value */
    private static JsonObject aggregate(List<Map<String, String>> rows, String function) {
        return Json.result("value", aggregateValue(rows, function));
    }

    private static String aggregateValue(List<Map<String, String>> rows, String function) {
        Matcher matcher = FUNCTION.matcher(function);
        if (!matcher.matches()) {
            throw new ApiError(400, DATA_SOURCE_ERROR, "Unknown function " + function, -1);
        }
        String name = matcher.group(1).toLowerCase(Locale.US);
        String fieldId = matcher.group(2);
        List<String> values = new ArrayList<>();
        for (Map<String, String> row : rows) {
            String value = row.get(fieldId);
            if (value != null && !value.isEmpty()) {
                values.add(value);
            }
        }
        String result;
        if ("count".equals(name)) {
            result = String.valueOf(fieldId.isEmpty() ? rows.size() : values.size());
        } else if (values.isEmpty()) {
            result = "_nodata_";
        } else if ("first".equals(name) || "last".equals(name)) {
            result = values.get("first".equals(name) ? 0 : values.size() - 1);
        } else if ("min".equals(name) || "max".equals(name)) {
            Comparator<String> comparator = DataSources::compare;
            values.sort("min".equals(name) ? comparator : comparator.reversed());
            result = values.get(0);
        } else if ("sum".equals(name) || "avg".equals(name)) {
            double sum = 0;
            for (String value : values) {
                sum += Double.parseDouble(value);
            }
            result = number("sum".equals(name) ? sum : sum / values.size());
        } else {
            throw new ApiError(400, DATA_SOURCE_ERROR, "Unknown function " + function, -1);
        }
        return result;
    }

    private JsonObject add(Map<String, JsonObject> fields, List<Map<String, String>> table, JsonObject values, String userId) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put(PRIMARY_KEY, String.valueOf(nextKey++));
        row.put(USER_ID, userId == null ? "" : userId);
        setValues(fields, row, values);
        table.add(row);
        JsonObject key = new JsonObject();
        key.addProperty("value", row.get(PRIMARY_KEY));
        JsonObject answer = new JsonObject();
        answer.add(PRIMARY_KEY, key);
        return answer;
    }

    private JsonObject update(Map<String, JsonObject> fields, List<Map<String, String>> rows, JsonObject values) {
        for (Map<String, String> row : rows) {
            setValues(fields, row, values);
        }
        return ids(rows);
    }

    /** Adds the rows of an .xlsx file: header row = field ids or names; uploadTemplate gives fixed values. */
    private JsonObject multipleAdd(Map<String, JsonObject> fields, List<Map<String, String>> table, Json.Params p, BackendServer.Upload file) {
        if (file == null) {
            throw new ApiError(400, UPLOAD_DATA_INCORRECT_FILE_FORMAT, "No file was sent");
        }
        List<List<String>> sheet = readXlsx(file.data);
        if (sheet.isEmpty()) {
            throw new ApiError(400, UPLOAD_DATA_INCORRECT_FILE_FORMAT, "The file has no rows");
        }
        List<String> columns = new ArrayList<>();
        Set<String> duplicates = new LinkedHashSet<>();
        for (String header : sheet.get(0)) {
            String fieldId = fieldId(fields, header);
            if (fieldId != null && columns.contains(fieldId)) {
                duplicates.add(header);
            }
            columns.add(fieldId);
        }
        if (!duplicates.isEmpty()) {
            throw new ApiError(400, UPLOAD_DATA_DUPLICATE_COLUMN, String.join(", ", duplicates));
        }
        if (columns.stream().allMatch(column -> column == null)) {
            throw new ApiError(400, UPLOAD_DATA_NO_COLUMN, String.join(", ", fields.keySet()));
        }
        JsonElement template = p.json("uploadTemplate");
        if ("OVERWRITE".equals(p.string("addType"))) {
            table.clear();
        }
        List<Map<String, String>> added = new ArrayList<>();
        for (List<String> cells : sheet.subList(1, sheet.size())) {
            JsonObject values = new JsonObject();
            for (Map.Entry<String, JsonElement> value : template == null ? values.entrySet() : object(template).entrySet()) {
                values.add(value.getKey(), value.getValue());
            }
            for (int i = 0; i < cells.size() && i < columns.size(); i++) {
                if (columns.get(i) != null) {
                    values.addProperty(columns.get(i), cells.get(i));
                }
            }
            add(fields, table, values, p.string("userId"));
            added.add(table.get(table.size() - 1));
        }
        return ids(added);
    }

    private void setValues(Map<String, JsonObject> fields, Map<String, String> row, JsonObject values) {
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            if (!value.getKey().startsWith("norranex_")) {
                if (!fields.containsKey(value.getKey())) {
                    throw new ApiError(400, DATA_SOURCE_ERROR, "Unknown field " + value.getKey(), -1);
                }
                row.put(value.getKey(), value.getValue().isJsonNull() ? "" : value.getValue().getAsString());
            }
        }
        row.put(LAST_UPDATE, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date()));
    }

    /**
     * whereClause = {"where": [{"fieldId", "operator", "value", "comparator"}]}: brackets have the operator
     * "(" or ")"; the comparator (AND|OR) of an item joins it with the next one; AND binds before OR.
     */
    private List<Map<String, String>> filter(Map<String, JsonObject> fields, List<Map<String, String>> table, JsonElement whereClause) {
        List<Map<String, String>> result = new ArrayList<>();
        JsonArray where = whereClause == null ? new JsonArray() : object(whereClause).getAsJsonArray("where");
        for (Map<String, String> row : table) {
            List<Object> tokens = new ArrayList<>();
            String pending = null;
            for (JsonElement element : where) {
                JsonObject item = element.getAsJsonObject();
                String operator = Json.string(item, "operator", "");
                if (!"(".equals(operator) && !")".equals(operator)) {
                    addOperand(tokens, pending, matches(fields, row, item));
                } else if ("(".equals(operator)) {
                    addOperand(tokens, pending, "(");
                } else {
                    tokens.add(")");
                }
                pending = Json.string(item, "comparator", "AND").toUpperCase(Locale.US);
            }
            if (tokens.isEmpty() || new Expression(tokens).or()) {
                result.add(row);
            }
        }
        return result;
    }

    private static void addOperand(List<Object> tokens, String comparator, Object operand) {
        if (!tokens.isEmpty() && !"(".equals(tokens.get(tokens.size() - 1))) {
            tokens.add(comparator);
        }
        tokens.add(operand);
    }

    /** Evaluates operands (Boolean), "AND", "OR" and brackets. */
    private static class Expression {
        private final List<Object> tokens;
        private int at;

        Expression(List<Object> tokens) {
            this.tokens = tokens;
        }

        boolean or() {
            boolean value = and();
            while (at < tokens.size() && "OR".equals(tokens.get(at))) {
                at++;
                value |= and();
            }
            return value;
        }

        private boolean and() {
            boolean value = operand();
            while (at < tokens.size() && "AND".equals(tokens.get(at))) {
                at++;
                value &= operand();
            }
            return value;
        }

        private boolean operand() {
            Object token = tokens.get(at++);
            if ("(".equals(token)) {
                boolean value = or();
                at++; // ")"
                return value;
            }
            return (Boolean) token;
        }
    }

    private static boolean matches(Map<String, JsonObject> fields, Map<String, String> row, JsonObject item) {
        String fieldId = Json.string(item, "fieldId", "");
        String operator = Json.string(item, "operator", "");
        String expected = Json.string(item, "value", "");
        String actual = row.containsKey(fieldId) ? row.get(fieldId) : "";
        Matcher distance = DISTANCE.matcher(expected);
        if (fields.containsKey(fieldId) && "location".equals(Json.string(fields.get(fieldId), "FieldType", "")) && distance.matches()) {
            String[] location = actual.split(",");
            if (location.length != 2) {
                return false;
            }
            double miles = miles(Double.parseDouble(distance.group(1)), Double.parseDouble(distance.group(2)),
                    Double.parseDouble(location[0].trim()), Double.parseDouble(location[1].trim()));
            return "<=".equals(operator) == (miles <= Double.parseDouble(distance.group(3)));
        }
        int comparison = compare(actual, expected);
        switch (operator) {
            case "=":
                return comparison == 0;
            case "!=":
                return comparison != 0;
            case "<":
                return comparison < 0;
            case "<=":
                return comparison <= 0;
            case ">":
                return comparison > 0;
            case ">=":
                return comparison >= 0;
            case "contains":
                return actual.toLowerCase(Locale.US).contains(expected.toLowerCase(Locale.US));
            case "notContains":
                return !actual.toLowerCase(Locale.US).contains(expected.toLowerCase(Locale.US));
            default:
                throw new ApiError(400, DATA_SOURCE_ERROR, "Unknown operator " + operator, -1);
        }
    }

    /** orderBy = [{"name": fieldId, "sortType": "ASC"|"DESC"}] */
    private static Comparator<Map<String, String>> order(JsonArray orderBy) {
        Comparator<Map<String, String>> result = (a, b) -> 0;
        for (JsonElement element : orderBy) {
            String fieldId = Json.string(element.getAsJsonObject(), "name", "");
            boolean descending = "DESC".equalsIgnoreCase(Json.string(element.getAsJsonObject(), "sortType", "ASC"));
            Comparator<Map<String, String>> byField = (a, b) -> compare(String.valueOf(a.get(fieldId)), String.valueOf(b.get(fieldId)));
            result = result.thenComparing(descending ? byField.reversed() : byField);
        }
        return result;
    }

    /** Numbers compare as numbers, other values as text without case. */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** @return the rows of the first sheet of an .xlsx file, as text */
    private static List<List<String>> readXlsx(byte[] data) {
        try {
            Map<String, byte[]> parts = new HashMap<>();
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                parts.put(entry.getName(), ByteStreams.toByteArray(zip));
            }
            List<String> shared = new ArrayList<>();
            if (parts.containsKey("xl/sharedStrings.xml")) {
                NodeList items = xml(parts.get("xl/sharedStrings.xml")).getElementsByTagName("si");
                for (int i = 0; i < items.getLength(); i++) {
                    shared.add(items.item(i).getTextContent());
                }
            }
            NodeList rows = xml(parts.get("xl/worksheets/sheet1.xml")).getElementsByTagName("row");
            List<List<String>> result = new ArrayList<>();
            for (int r = 0; r < rows.getLength(); r++) {
                TreeMap<Integer, String> cells = new TreeMap<>();
                NodeList cellNodes = ((Element) rows.item(r)).getElementsByTagName("c");
                for (int c = 0; c < cellNodes.getLength(); c++) {
                    Element cell = (Element) cellNodes.item(c);
                    String text = cell.getTextContent();
                    cells.put(column(cell.getAttribute("r")), "s".equals(cell.getAttribute("t")) ? shared.get(Integer.parseInt(text.trim())) : text);
                }
                List<String> row = new ArrayList<>();
                for (int c = 0; !cells.isEmpty() && c <= cells.lastKey(); c++) {
                    row.add(cells.containsKey(c) ? cells.get(c) : "");
                }
                result.add(row);
            }
            return result;
        } catch (Exception e) {
            throw new ApiError(400, UPLOAD_DATA_INCORRECT_FILE_FORMAT, "The file is not an Excel (.xlsx) spreadsheet");
        }
    }

    private static Document xml(byte[] data) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    /** "C7" -&gt; 2 */
    private static int column(String reference) {
        int column = 0;
        for (char ch : reference.toCharArray()) {
            if (Character.isLetter(ch)) {
                column = column * 26 + (Character.toUpperCase(ch) - 'A' + 1);
            }
        }
        return column - 1;
    }

    /** @return fieldId -&gt; field of the datasource in the configuration */
    private Map<String, JsonObject> fields(int dataSourceId) {
        JsonElement dataSources = server.getConfig().get("dataSources");
        if (dataSources != null && dataSources.isJsonArray()) {
            for (JsonElement element : dataSources.getAsJsonArray()) {
                JsonObject dataSource = element.getAsJsonObject();
                if (String.valueOf(dataSourceId).equals(Json.string(dataSource, "id", null))) {
                    Map<String, JsonObject> fields = new LinkedHashMap<>();
                    JsonElement fieldList = dataSource.get("fields");
                    for (JsonElement field : fieldList == null ? new JsonArray() : fieldList.getAsJsonArray()) {
                        fields.put(Json.string(field.getAsJsonObject(), "Id", ""), field.getAsJsonObject());
                    }
                    return fields;
                }
            }
        }
        throw new ApiError(404, DATA_SOURCE_ERROR, "Data source " + dataSourceId + " not found", -1);
    }

    /** @return the field whose id or name (without case) is the given one, or null */
    private static String fieldId(Map<String, JsonObject> fields, String idOrName) {
        for (Map.Entry<String, JsonObject> field : fields.entrySet()) {
            if (field.getKey().equalsIgnoreCase(idOrName.trim())
                    || idOrName.trim().equalsIgnoreCase(Json.string(field.getValue(), "Name", ""))) {
                return field.getKey();
            }
        }
        return null;
    }

    private List<Map<String, String>> table(int dataSourceId) {
        List<Map<String, String>> table = tables.get(dataSourceId);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(dataSourceId, table);
        }
        return table;
    }

    private static JsonObject ids(List<Map<String, String>> rows) {
        JsonArray ids = new JsonArray();
        for (Map<String, String> row : rows) {
            ids.add(row.get(PRIMARY_KEY));
        }
        JsonObject result = new JsonObject();
        result.add("id", ids);
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        return answer;
    }

    private static JsonObject object(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            throw new ApiError(400, DATA_SOURCE_ERROR, "A JSON object was expected, not " + element, -1);
        }
        return element.getAsJsonObject();
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
