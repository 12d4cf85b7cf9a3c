/*
 * Carries the toolbar item the user clicked on the depreciation and amortization ledger list into
 * operations whose key starts with "donothingedit", and refreshes the list after they succeed.
 * beforeItemClick stores the item key in the page cache, beforeDoOperation copies it into the
 * operation's option variables as "key", and afterDoOperation shows the operation's message and
 * reloads the bill list. The cache entry is read later, so the click has to come before the
 * operation.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
* @desc: 折旧摊销台账 - 列表界面插件
*/
public class AssetDepreciationAmortizationPlugin extends AbstractListPlugin {
    private static final String TOOLBARAP = "toolbarap";
    private static final String BILLLISTAP = "billlistap";

    private static final String NO_DEPRECIATION_FIELD_NAME = "nodepreciation";
    private static final String ASSETS_USE_RIGHT = "assetsUseRight";
    private static final String NO_TAX_INCOME_ASSETS = "noTaxIncomeAssets";
    private static final String NOT_APPLICABLE = "notApplicable";
    private static final String RD_ADDITION_YES = "1";
    private static final String RD_ADDITION_NO = "0";
    private static final String RD_ADDITION_FIELD_NAME = "rdaddition";

    private static final String ASSET_LIST_DATA = "tdm_asset_data";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Overwritten on every toolbar click, so it always holds the latest item.
        this.getPageCache().put("key", key);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if(StringUtil.startsWith(source.getOperateKey(), "donothingedit")) {
            source.getOption().setVariableValue("key", getPageCache().get("key"));
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        if(StringUtil.startsWith(source.getOperateKey(), "donothingedit")){
            // On failure nothing is shown here and the list is left as it was.
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                String tips = afterDoOperationEventArgs.getOperationResult().getMessage();
                this.getView().showSuccessNotification(tips);
                BillList billList = this.getControl(BILLLISTAP);
                billList.refresh();
            }
        }
    }
}
