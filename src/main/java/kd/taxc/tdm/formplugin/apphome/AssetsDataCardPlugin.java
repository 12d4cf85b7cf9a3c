/*
 * Fills two labels on a home-page card with figures for a set of organisations and a month range
 * that the parent view stores in its page cache under "orgs", "startdate" and "enddate". Once all
 * three are non-blank, it counts assets that started before the range ends and have no cleaning
 * date. It also sums tax depreciation whose accounting period falls in the range. The range is
 * half-open: from the first day of the start month up to, but not including, the first day of the
 * month after the end month.
 */
package kd.taxc.tdm.formplugin.apphome;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.StringUtil;

public class AssetsDataCardPlugin extends AbstractFormPlugin {
	private static final String ORG="org";
	private static final String ORGS="orgs";
	private static final String TAXORG="taxorg";
	private static final String END_DATE="enddate";
	private static final String START_DATE="startdate";
	private static final String TOTAL_VALUE="totalvalue";
	private static final String CLEANINGDATE="cleaningdate";
	private static final String ACCOUNTINGPERIOD="accountingperiod";
	private static final String AMOUNT_VALUE="amountvalue";
	private static final String TAXCURRENTAMOUNT="taxcurrentamount";
	private static final String TDM_ASSET_DATA="tdm_asset_data";
	private static final String TDM_TAX_DEPRECIATION="tdm_tax_depreciation";
	/**
	 * Set on first use by getParentPageCache and reused for later calls.
	 */
	private IPageCache parentPageCache;
	
	@Override
    public void afterCreateNewData(EventObject e) {
		String orgs=getParentPageCache().get(ORGS);
		String startDateStr=getParentPageCache().get(START_DATE);
		String endDateStr=getParentPageCache().get(END_DATE);
		// If any of the three values is blank, both labels keep whatever text they had.
		if(StringUtil.isNoneBlank(orgs,startDateStr,endDateStr)) {
			List<Long> orgList=(List<Long>)SerializationUtils.fromJsonString(orgs, List.class);
			Date startDate=DateUtils.stringToDate(startDateStr);
			Date startTime=DateUtils.getFirstDateOfMonth(startDate);
			Date endDate=DateUtils.stringToDate(endDateStr);
			// Moving the end date one month on before taking the first of the month makes the end
			// month inclusive: an end date in June gives an upper bound of the first day of July.
			endDate=DateUtils.addMonth(endDate, 1);
			Date endTime=DateUtils.getFirstDateOfMonth(endDate);
			//未清理资产数量统计
			setAssetsCount(orgList,endTime);
			//资产期间折旧额计算
			setAssetsAmount(orgList,startTime,endTime);
		}
	}
	

	private void setAssetsAmount(List<Long> orgList, Date startTime, Date endTime) {
		BigDecimal totalAmount=BigDecimal.ZERO;
		QFilter orgFilter=new QFilter(ORG,QCP.in,orgList.toArray());
		QFilter startFilter=new QFilter(ACCOUNTINGPERIOD,QCP.large_equals,startTime);
		QFilter endFilter=new QFilter(ACCOUNTINGPERIOD,QCP.less_than,endTime);
		DataSet assetsColDataSet=QueryServiceHelper.queryDataSet("AssetsDataCardPlugin_setAssetsAmount",
				TDM_TAX_DEPRECIATION, "id,"+TAXCURRENTAMOUNT, new QFilter[] {orgFilter,startFilter,endFilter}, null);
		for(Row row : assetsColDataSet) {
			totalAmount=totalAmount.add(row.getBigDecimal(TAXCURRENTAMOUNT));
		}
		assetsColDataSet.close();
		// Rounds half up to two places, so a sum of 12.345 shows as 12.35; with no matching rows
		// the label shows 0.00.
		BigDecimal amount=totalAmount.setScale(2,BigDecimal.ROUND_HALF_UP);
		Label amountValue=(Label)this.getControl(AMOUNT_VALUE);
		amountValue.setText(String.valueOf(amount));
	}

	private void setAssetsCount(List<Long> orgList,Date endTime) {
		QFilter orgFilter=new QFilter(TAXORG,QCP.in,orgList.toArray());
		QFilter cleaningdateFilter=new QFilter(CLEANINGDATE,QCP.is_null,null);
		// Assets are counted as of the end of the range only; the start of the range is not
		// applied to this count.
		QFilter startFilter=new QFilter(START_DATE,QCP.less_than,endTime);
		DataSet assetsColDataSet=QueryServiceHelper.queryDataSet("AssetsDataCardPlugin_setAssetsCount",
				TDM_ASSET_DATA, "id", new QFilter[] {orgFilter,startFilter,cleaningdateFilter}, null);
		Label assetsValue=(Label)this.getControl(TOTAL_VALUE);
		assetsValue.setText(String.valueOf(assetsColDataSet.count("id", false)));
		assetsColDataSet.close();
	}


	private IPageCache getParentPageCache() {
        if (parentPageCache == null) {
            IFormView parentView = this.getView().getParentView();
            parentPageCache = parentView.getService(IPageCache.class);
        }
        return parentPageCache;
    }
}
