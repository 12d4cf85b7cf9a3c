/*
 * Cancels the confirmed depreciation of asset tax cards. A validator rejects any card that is not
 * in status "2". Inside the operation's transaction, each remaining card loses its ledger row and
 * returns to status "1".
 */
package kd.taxc.tdm.business.assettaxcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operation canceldepreciation of the asset tax cards: takes the confirmed depreciation of each
 * card's period out of the tax depreciation ledger; the card's depreciation is calculated again.
 */
public class CancelDepreciationOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity card : getDataEntities()) {
                    // Cards in any other status get an error on that card.
                    if (!"2".equals(card.getDataEntity().getString("depreciationstatus"))) {
                        addErrorMessage(card, String.format(ResManager.loadKDString("资产税务卡片“%s”未确认折旧，不能取消。", "CancelDepreciationOp_0",
                            "taxc-tdm-business", new Object[0]), card.getDataEntity().getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject card : e.getDataEntities()) {
            // The ledger row is found by the card's pk and its accounting period, the same values
            // confirm wrote, so only the current period's row is removed.
            DeleteServiceHelper.delete("tdm_tax_depreciation", new QFilter[]{new QFilter("assettaxcard", "=", card.getPkValue()),
                new QFilter("accountingperiod", "=", card.getDate("accountingperiod"))});
            // Status "1" lets the card be confirmed again, or recalculated for the same period,
            // since calc first takes back a status-"1" amount.
            card.set("depreciationstatus", "1");
        }
        // All cards are saved together after their ledger rows are deleted.
        SaveServiceHelper.save(e.getDataEntities());
    }
}
