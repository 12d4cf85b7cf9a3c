/*
 * Walks the reduction rows of each data entity and checks their start and end dates through
 * FcsByHireSourceInfoUtils. Each failed check becomes one error message that carries the row
 * number. Records without the reduction entry are skipped.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tdm.formplugin.utils.FcsByHireSourceInfoUtils;

/**
 * Save check of the reduction rows (entryentity) of a tax source, as the forms check them when
 * they are entered: a reduction starts on a month's first day, ends on a month's last day and
 * does not end before it starts.
 */
public class SourceInfoDateValidator extends AbstractValidator {

    private static final String REDUCTION_ENTRY = "entryentity";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDataEntity();
            if (!record.containsProperty(REDUCTION_ENTRY)) {
                continue;
            }
            // The counter is 1-based and counts every row, including rows with empty dates, so the
            // number in a message matches the row's position in the entry.
            int row = 0;
            for (DynamicObject reduction : record.getDynamicObjectCollection(REDUCTION_ENTRY)) {
                row++;
                // The start and end checks run only on non-null dates. startBeforeEnd gets the
                // dates even when they are null, so its own handling decides whether a half-filled
                // row passes.
                LocalDate start = FcsByHireSourceInfoUtils.date2LocalDate(reduction.getDate("start"));
                LocalDate end = FcsByHireSourceInfoUtils.date2LocalDate(reduction.getDate("end"));
                // The three checks are independent ifs, not else-ifs, so one row can collect up to
                // three messages, e.g. a start on the 15th that also lies after the end.
                if (start != null && !FcsByHireSourceInfoUtils.isFirstOrLastDay("start", start)) {
                    error(dataEntity, row, ResManager.loadKDString("减免起始时间只能选择月初1号。", "SourceInfoDateValidator_0", "taxc-tdm-formplugin", new Object[0]));
                }
                if (end != null && !FcsByHireSourceInfoUtils.isFirstOrLastDay("end", end)) {
                    error(dataEntity, row, ResManager.loadKDString("减免终止时间只能选择月末最后1天。", "SourceInfoDateValidator_1", "taxc-tdm-formplugin", new Object[0]));
                }
                if (!FcsByHireSourceInfoUtils.startBeforeEnd(start, end)) {
                    error(dataEntity, row, ResManager.loadKDString("减免起始时间必须早于减免终止时间。", "SourceInfoDateValidator_2", "taxc-tdm-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Puts the row prefix before the message, e.g. row 2 with the start message gives
     * 减免信息第2行：减免起始时间只能选择月初1号。
     */
    private void error(ExtendedDataEntity dataEntity, int row, String message) {
        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("减免信息第%1$s行：%2$s", "SourceInfoDateValidator_3",
                "taxc-tdm-formplugin", new Object[0]), row, message));
    }
}
