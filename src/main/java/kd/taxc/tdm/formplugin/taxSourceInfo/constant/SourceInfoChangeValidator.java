package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Save check of the change rows (bgentryentity) of a tax source: each change date lies within
 * the source's tax period, from its acquisition (startField) to the end of the tax liability
 * (endField, open when empty).
 */
public class SourceInfoChangeValidator extends AbstractValidator {

    private static final String CHANGE_ENTRY = "bgentryentity";

    private final String startField;
    private final String endField;
    /** What the source is called in the messages, e.g. 房产. */
    private final String typeName;

    public SourceInfoChangeValidator(String startField, String endField, String typeName) {
        this.startField = startField;
        this.endField = endField;
        this.typeName = typeName;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDataEntity();
            if (!record.containsProperty(CHANGE_ENTRY)) {
                continue;
            }
            Date start = record.getDate(startField);
            Date end = record.getDate(endField);
            int row = 0;
            for (DynamicObject change : record.getDynamicObjectCollection(CHANGE_ENTRY)) {
                row++;
                Date changeDate = change.getDate("bgdate");
                if (changeDate == null) {
                    continue;
                }
                if (start != null && changeDate.before(start)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更信息第%1$s行：变更日期不能早于%2$s取得时间。",
                            "SourceInfoChangeValidator_0", "taxc-tdm-formplugin", new Object[0]), row, typeName));
                } else if (end != null && changeDate.after(end)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更信息第%1$s行：变更日期不能晚于%2$s纳税义务终止时间。",
                            "SourceInfoChangeValidator_1", "taxc-tdm-formplugin", new Object[0]), row, typeName));
                }
            }
        }
    }
}
