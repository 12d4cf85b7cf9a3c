// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid showing an entry of the model; its key is the entry's name. */
public class EntryGrid extends Control {

    /** The rows the grid shows. */
    public static class EntryData {

        private final DynamicObject[] dataEntitys;

        public EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }

    /** Where the grid's focus is. */
    public static class EntryState {

        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }

    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    // rows the user (or a plug-in) selected; null means the focus row
    private int[] selectedRows;

    public String getEntryKey() {
        return key;
    }

    public EntryData getEntryData() {
        IDataModel model = getModel();
        DynamicObjectCollection rows = model == null ? null : model.getEntryEntity(key);
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }

    public EntryState getEntryState() {
        return new EntryState(focusRow());
    }

    public int[] getSelectRows() {
        if (selectedRows != null) {
            // rows no longer in the grid (it was refilled) are not selected
            int count = getEntryData().getDataEntitys().length;
            return Arrays.stream(selectedRows).filter(row -> row >= 0 && row < count).toArray();
        }
        int focusRow = focusRow();
        return focusRow < 0 ? new int[0] : new int[]{focusRow};
    }

    /** Marks rows as selected (host: the user selects rows; plug-ins: select by code); the first gets the focus. */
    public void selectRows(int... rows) {
        selectedRows = rows == null ? null : rows.clone();
        record("selectrows", Arrays.toString(selectedRows));
        if (rows != null && rows.length > 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    /** Tells the select-rows listeners that the selection moved from oldRows to newRows. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        fireSelectRows(new SelectRowsEvent(this, oldRows, newRows));
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        record("cellstyle", cellStyles);
    }

    public void setColumnProperty(String column, String property, Object value) {
        record(column + "." + property, value);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** Host side: a hyperlink cell was clicked. */
    public void fireHyperLinkClick(HyperLinkClickEvent event) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    /** Host side: a row was clicked. */
    public void fireRowClick(RowClickEvent event) {
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(event);
        }
    }

    /** Host side: the selected rows changed. */
    public void fireSelectRows(SelectRowsEvent event) {
        for (SelectRowsEventListener listener : new ArrayList<>(selectRowsListeners)) {
            listener.selectRowsChange(event);
        }
    }

    /** Host side: the grid binds its rows. */
    public void fireEntryGridBindData(EntryGridBindDataEvent event) {
        for (EntryGridBindDataListener listener : new ArrayList<>(dataBindListeners)) {
            listener.entryGridBindData(event);
        }
    }

    private int focusRow() {
        IDataModel model = getModel();
        return model == null ? -1 : model.getEntryCurrentRowIndex(key);
    }
}
