// Stand-in helper: a DataSet over rows already read into memory (field selector -> value).
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class ListDataSet implements DataSet {

    private final List<Map<String, Object>> rows;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(row -> (Row) field -> {
            String key = field.toLowerCase(Locale.ROOT);
            if (!row.containsKey(key)) {
                throw new IllegalArgumentException("Field '" + field + "' is not in the data set " + row.keySet());
            }
            return row.get(key);
        }).collect(Collectors.toList()).iterator();
    }
}
