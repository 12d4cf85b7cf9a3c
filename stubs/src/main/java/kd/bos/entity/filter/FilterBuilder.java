// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.filter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * Turns the conditions of a filter grid into a readable expression over an entity, e.g.
 * "(金额 >= 100 AND 组织.number = '001')". Fields are named by their captions.
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private UserService userService;
    private TimeService timeService;
    private FilterObject filterObject = new FilterObject("");

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    /** Builds the expression; the flag of the platform's signature is not modelled. */
    public void buildFilter(boolean flag) {
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = filterCondition == null ? new ArrayList<>() : filterCondition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                text.append("1".equals(rows.get(i - 1).getLogic()) ? " OR " : " AND ");
            }
            text.append(row.getLeftBracket()).append(caption(row.getFieldName())).append(' ').append(row.getCompareType());
            String values = values(row);
            if (!values.isEmpty()) {
                text.append(' ').append(values);
            }
            text.append(row.getRightBracket());
        }
        filterObject = new FilterObject(text.toString());
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** The caption of the field's first part, followed by the rest of the path. */
    private String caption(String fieldName) {
        if (fieldName == null || entityType == null) {
            return String.valueOf(fieldName);
        }
        int dot = fieldName.indexOf('.');
        String head = dot < 0 ? fieldName : fieldName.substring(0, dot);
        IDataEntityProperty property = entityType.getProperty(head);
        String caption = property == null || property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
        return (caption == null ? head : caption) + (dot < 0 ? "" : fieldName.substring(dot));
    }

    private static String values(SimpleFilterRow row) {
        List<String> texts = new ArrayList<>();
        for (Object value : row.getValue()) {
            if (value instanceof Date) {
                texts.add("'" + new SimpleDateFormat("yyyy-MM-dd").format((Date) value) + "'");
            } else if (value instanceof Number || value instanceof Boolean) {
                texts.add(String.valueOf(value));
            } else if (value != null) {
                texts.add("'" + value + "'");
            }
        }
        if (texts.size() > 1) {
            return "(" + String.join(", ", texts) + ")";
        }
        return texts.isEmpty() ? "" : texts.get(0);
    }
}
