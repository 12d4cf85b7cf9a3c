package kd.taxc.tdm.formplugin.realestateRevCost;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.taxc.tdm.business.realestateRevCost.CostItemBusiness;

/**
 * Operation costitemcopyto of the org dialog (tdm_costitem_selectorg): copies the cost items of the
 * org srcOrgId to the orgs of destOrgId (ids joined by commas).
 */
public class CostItemCopyToOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> destOrgIds = new ArrayList<>();
        for (String destOrgId : getOption().getVariableValue("destOrgId").split(",")) {
            destOrgIds.add(Long.valueOf(destOrgId.trim()));
        }
        CostItemBusiness.copyCostItems(Long.valueOf(getOption().getVariableValue("srcOrgId")), destOrgIds);
    }
}
