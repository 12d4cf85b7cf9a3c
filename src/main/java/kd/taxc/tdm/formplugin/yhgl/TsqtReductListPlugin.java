/*
 * Customizes the special-group reduction list in two ways. The startdate column shows a
 * start-to-end range built from each row's two dates. After a successful exportsheet operation,
 * the view either opens the returned download URL or shows the operation's message as a tip.
 */
package kd.taxc.tdm.formplugin.yhgl;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 特殊群体减免列表插件
 */
public class TsqtReductListPlugin extends AbstractListPlugin {

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("startdate".equals(columnDesc.getKey())) {
            // Both dates are formatted with the current user's date format, and the combined text
            // replaces what the startdate cell shows.
            String date = DateUtils.getStartToEndDate(data.getDate("startdate"), data.getDate("enddate"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(date);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("exportsheet".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            // A blank message means the file location is taken from the url entry of the
            // interaction context; any message is shown instead, and nothing is opened.
            if (StringUtils.isBlank(operationResult.getMessage())) {
                String url = (String) operationResult.getInteractionContext().getCustShowParameter().get("url");
                if (StringUtils.isNotBlank(url)) {
                    this.getView().openUrl(url);
                }
            } else {
                this.getView().showTipNotification(operationResult.getMessage());
            }
        }
    }
}
