/*
 * Checks reduction period dates as the user edits them: a start must fall on the first day of a
 * month and an end on the last day. A failing date only raises an error notification, and the
 * entered value stays in the model.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.time.LocalDate;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tdm.formplugin.utils.FcsByHireSourceInfoUtils;

public class ReductionValidDateFormPlugin extends AbstractFormPlugin {

private static final String START = "start";
private static final String END = "end";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is examined.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (START.equals(name)) {
            // A cleared field (null) is not checked.
            if (newValue != null) {
                Date startdate = (Date) newValue;
                LocalDate startLocalDate = FcsByHireSourceInfoUtils.date2LocalDate(startdate);
                // isFirstOrLastDay is told which bound it is testing. For example, a start on the
                // 15th fails and a start on the 1st passes.
                if (!FcsByHireSourceInfoUtils.isFirstOrLastDay(START, startLocalDate)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("减免起始时间只能选择月初1号。", "ReductionValidDateFormPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }
            }
        } else if (END.equals(name)) {
            if (newValue != null) {
                Date enddate = (Date) newValue;
                LocalDate endLocalDate = FcsByHireSourceInfoUtils.date2LocalDate(enddate);
                if (!FcsByHireSourceInfoUtils.isFirstOrLastDay(END, endLocalDate)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("减免终止时间只能选择月末最后1天。", "ReductionValidDateFormPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

}
