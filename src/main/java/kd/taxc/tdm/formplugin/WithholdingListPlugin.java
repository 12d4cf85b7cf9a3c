/*
 * Pre-fills the list's common filter columns from custom parameters passed in when the list is
 * opened, then rewrites the query filters before the list loads. Period, sign date and
 * organisation values arrive as JSON array strings. When no organisations are passed, the
 * organisation columns fall back to a default organisation for the view. At query time the period
 * filter is widened to whole months. When no organisation filter is set, rows are limited to the
 * organisations the user holds permission for, unless that permission covers all organisations.
 */
package kd.taxc.tdm.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.tdm.common.util.BaseDataUtil;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.util.PermissionUtils;

/**
 * @Description 代扣代缴
 */

public class WithholdingListPlugin extends AbstractListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs contInitEvent) {
        super.filterContainerInit(contInitEvent);
        // Each of the three keys, when present, must hold a String with a JSON array; a value of
        // another type fails the cast.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Object> dateList = new ArrayList<>();
        List<Object> orgs = new ArrayList<>();
        List<Object> signdateList = new ArrayList<>();
        if (null != customParams.get("period")) {
            dateList = SerializationUtils.fromJsonString((String) customParams.get("period"), List.class);
        }
        if (null != customParams.get("signdate")) {
            signdateList = SerializationUtils.fromJsonString((String) customParams.get("signdate"), List.class);
        }
        if (null != customParams.get("orgs")) {

            orgs = SerializationUtils.fromJsonString((String) customParams.get("orgs"), List.class);
        }
        List<FilterColumn> commonFilters = contInitEvent.getFilterContainerInitEvent().getCommonFilterColumns();
        // Columns are matched by field name, so each column takes defaults only from the list
        // whose key matches it; an empty list sets nothing.
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            //期间默认值
            if ("period".equalsIgnoreCase(fieldName) && !dateList.isEmpty()) {
                filterColumn.setDefaultValues(dateList);
            }
            if ("signdate".equalsIgnoreCase(fieldName) && !signdateList.isEmpty()) {
                filterColumn.setDefaultValues(signdateList);
            }
            //组织
            if (fieldName.startsWith("org.")) {
                // Every column whose field starts with "org." gets the same values: either the
                // passed ids as strings, or a one-element array holding the default organisation.
                if (!orgs.isEmpty()) {
                    filterColumn.setDefaultValues(orgs.stream().map(s -> s.toString()).collect(Collectors.toList()));
                } else {
                    filterColumn.setDefaultValues(new Object[]{BaseDataUtil.getDefaultOrg(getView())});
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        Optional<QFilter> optional = qFilters.stream().filter(s -> "period".equals(s.getProperty())).findFirst();
        if (optional.isPresent()) {
            QFilter oldQFilter = optional.get();
            // recombine splits the period filter into its parts; the first two values are read as
            // the start and end dates, and with fewer than two parts the filter is kept as is.
            QFilter[] arrQFilter = oldQFilter.recombine();
            if (arrQFilter.length >= 2) {
                Date start = (Date) arrQFilter[0].getValue();//获取开始日期
                Date end = (Date) arrQFilter[1].getValue();//获取结束日期
                qFilters.remove(oldQFilter);//去掉原来的period查询
                // A start and end in the same month give period = first day of that month; a start
                // in month M and an end in month M+2 give period >= first day of M and < first day
                // of M+3, so the whole end month is included.
                if (sameMonth(start, end)) {
                    qFilters.add(new QFilter("period", "=", DateUtils.getFirstDateOfMonth(start)));
                } else {
                    //跨月时按区间查询
                    QFilter newQFilter = new QFilter("period", ">=", DateUtils.getFirstDateOfMonth(start))
                            .and(new QFilter("period", "<", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(end, 1))));
                    qFilters.add(newQFilter);
                }
                // Any parts after the two dates are ANDed onto whichever filter is first in the
                // list.
                for (int i = 2; i < arrQFilter.length; i++) {
                    qFilters.get(0).and(arrQFilter[i]);
                }
            }
        }
        Optional<QFilter> orgOptional = qFilters.stream().filter(s -> s.getProperty().startsWith("org.")).findFirst();
        if(!orgOptional.isPresent()) {
            //未指定组织且无全部组织权限时，按有权限的组织过滤
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            // Runs only when no filter targets an "org." property; a null or empty permission
            // result, or permission for all organisations, adds nothing.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                qFilters.add(new QFilter("org.id", "in", orgList));
            }
        }
    }

    /**
     * Compares the month strings from DateUtils.formatMonth, so the day and time of each date play
     * no part.
     */
    private static boolean sameMonth(Date start, Date end) {
        return DateUtils.formatMonth(start).equals(DateUtils.formatMonth(end));
    }
}
