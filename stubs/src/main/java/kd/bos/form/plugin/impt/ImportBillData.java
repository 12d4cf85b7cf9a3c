// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One source row of an import: its row number in the file and its values. */
public class ImportBillData {

    private final int startIndex;
    private final JSONObject data;
    private final ImportEntityMapping entityMapping;

    public ImportBillData(int startIndex, JSONObject data, ImportEntityMapping entityMapping) {
        this.startIndex = startIndex;
        this.data = data;
        this.entityMapping = entityMapping;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
