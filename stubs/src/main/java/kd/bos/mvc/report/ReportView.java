// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.host.Screen;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * A report page: its fields are the filter; a search runs the form plug-ins' checks and the query
 * plug-in, and shows the rows in "reportlistap".
 */
public class ReportView extends FormView {

    private final ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormShowParameter showParameter, MainEntityType design, IFormView parent) {
        super(showParameter, design, parent);
        queryParam.setFilter(new FilterInfo());
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public List<String> getFilterFields() {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : design.getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof EntryProp)) {
                fields.add(p.getName());
            }
        }
        return fields;
    }

    private void fireReport(java.util.function.Consumer<AbstractReportFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractReportFormPlugin) {
                event.accept((AbstractReportFormPlugin) plugin);
            }
        }
    }

    /** Fills the query parameter's filter from the filter fields, as the page does before a query. */
    private void fillFilter() {
        FilterInfo filter = new FilterInfo();
        for (String field : getFilterFields()) {
            Object value = model.getValue(field);
            if (design.getProperty(field) instanceof MulBasedataProp) {
                List<DynamicObject> refs = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    refs.add(row.getDynamicObject("fbasedataid"));
                }
                value = refs;
            }
            filter.addFilterItem(field, value);
        }
        queryParam.setFilter(filter);
    }

    /** Runs the query: the plug-ins' verifyQuery and beforeQuery, then the query plug-in. */
    public void search() {
        fillFilter();
        boolean[] valid = {true};
        fireReport(p -> valid[0] = valid[0] && p.verifyQuery(queryParam));
        if (!valid[0]) {
            return;
        }
        fireReport(p -> p.beforeQuery(queryParam));
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : design.getPlugins("columns")) {
            IDataEntityProperty p = design.getProperty(key);
            columns.add(new ReportColumn(key, p == null ? key : p.getDisplayName().getLocaleValue()));
        }
        fireReport(p -> p.afterCreateColumn(new CreateColumnEvent(queryParam, columns)));
        List<DynamicObject> rows = query();
        ReportList list = getControl("reportlistap");
        list.getRows().setRows(rows);
        fireReport(p -> p.afterQuery(queryParam));
        FormatShowFilterEvent format = new FormatShowFilterEvent("");
        fireReport(p -> p.formatDisplayFilterField(format));
        if (format.getFormatedFilterString() != null && !format.getFormatedFilterString().isEmpty()) {
            Screen.show("[filter] " + format.getFormatedFilterString());
        }
        Screen.show("[report] " + getFormId() + " " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder(" ");
            for (AbstractReportColumn column : columns) {
                String key = ((ReportColumn) column).getFieldKey();
                line.append(" | ").append(key).append('=').append(row.containsProperty(key) ? Screen.text(row.get(key)) : "");
            }
            Screen.show(line.toString());
        }
    }

    private List<DynamicObject> query() {
        String pluginClass = design.getDesign().getString("queryPlugin");
        if (pluginClass == null) {
            return new ArrayList<>();
        }
        AbstractReportListDataPlugin plugin = Host.instantiate(pluginClass);
        plugin.setQueryParam(queryParam);
        DataSet dataSet;
        try {
            dataSet = plugin.query(queryParam, null);
        } catch (Throwable e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        List<DynamicObject> rows = new ArrayList<>();
        if (dataSet == null) {
            return rows;
        }
        DynamicObjectType rowType = Query.rowType(getFormId(), java.util.Arrays.asList(dataSet.getRowMeta().getFieldNames()));
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(rowType);
            for (String field : dataSet.getRowMeta().getFieldNames()) {
                object.putRaw(field, row.get(field));
            }
            rows.add(object);
        }
        return rows;
    }

    @Override
    public void refresh() {
        search();
    }
}
