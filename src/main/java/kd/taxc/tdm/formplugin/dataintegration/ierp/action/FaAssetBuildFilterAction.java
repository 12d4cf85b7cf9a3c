package kd.taxc.tdm.formplugin.dataintegration.ierp.action;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.InputQueryFilterModel;
import kd.taxc.tdm.formplugin.dataintegration.ierp.util.DataSyncUtils;

/**
 * The fixed-asset sync: the chosen organisations (else those with audited finance cards), the
 * asset periods of the month, every depreciation use, and the main asset books of the chosen use.
 */
public class FaAssetBuildFilterAction extends AbstractBuildFilterAction {

    @Override
    public InputQueryFilterModel buildFilterByInputParams(DynamicObjectCollection orgs, Date period, Long selectedDepreuse, List<Long> depreuseList) {
        InputQueryFilterModel model = new InputQueryFilterModel();
        List<Long> orgList = DataSyncUtils.prepareOrgList(orgs);
        model.setOrg(orgList);
        model.setPeriod(DataSyncUtils.preparePeriodList(period));
        model.setDepreuse(depreuseList);
        model.setAssetbook(DataSyncUtils.prepareAssetBookMapping(orgList, selectedDepreuse));
        return model;
    }
}
