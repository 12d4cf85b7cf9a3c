/*
 * Fills three labels on a home-page card with record counts for the organisations and date range
 * that the parent view keeps in its page cache. Vouchers and balance records are matched by
 * accounting year and period. getMouthDateFilter builds one condition per month between the start
 * and end dates, and both of these counts use it. Finance main records are matched instead by a
 * half-open date range on skssqq. Each query counts ids over a DataSet and then closes it.
 */
package kd.taxc.tdm.formplugin.apphome;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.StringUtil;

public class FinanceDataCardPlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(FinanceDataCardPlugin.class);
	private static final String ORG = "org";
	private static final String ORGS = "orgs";
	private static final String SKSSQQ = "skssqq";
	private static final String END_DATE = "enddate";
	private static final String START_DATE = "startdate";
	private static final String VOUCHER_DATE = "voucherdate";
	private static final String VOUCHER_VALUE = "vouchervalue";
	private static final String BALANCE_VALUE = "balancevalue";
	private static final String FINANCE_VALUE = "financevalue";
	private static final String ACCOUNT_CYCLE = "accountcycle";
	private static final String TDM_BALANCE_NEW = "tdm_balance_new";
	private static final String TDM_FINANCE_MAIN = "tdm_finance_main";
	private static final String TDM_RECORDING_VOUCHER_NEW = "tdm_recording_voucher_new";
	private IPageCache parentPageCache;

	@Override
	public void afterCreateNewData(EventObject e) {
		String orgs = getParentPageCache().get(ORGS);
		String startDateStr = getParentPageCache().get(START_DATE);
		String endDateStr = getParentPageCache().get(END_DATE);
		// All three cache values must be non-blank; otherwise no label is changed.
		if (StringUtil.isNoneBlank(orgs, startDateStr, endDateStr)) {
			List<Long> orgList = (List<Long>) SerializationUtils.fromJsonString(orgs, List.class);
			Date startDate = DateUtils.stringToDate(startDateStr);
			Date endDate = DateUtils.stringToDate(endDateStr);
			//各账簿已生成记账凭证数量
			int voucherTotal = getVoucherTotal(orgList, startDate, endDate);
			Label voucherValue=(Label)this.getControl(VOUCHER_VALUE);
			voucherValue.setText(String.valueOf(voucherTotal));
			//余额表记录数量
			int balanceTotal=getBlanceTotal(orgList, startDate, endDate);
			Label banlanceValue=(Label)this.getControl(BALANCE_VALUE);
			banlanceValue.setText(String.valueOf(balanceTotal));
			//财务数据记录数量
			int financeTotal=getFinanceTotal(orgList,startDate,DateUtils.addMonth(endDate,1));
			Label financeValue=(Label)this.getControl(FINANCE_VALUE);
			financeValue.setText(String.valueOf(financeTotal));
		}
	}

	private int getFinanceTotal(List<Long> orgList, Date startDate, Date endDate) {
		QFilter orgFilter=new QFilter(ORG,QCP.in,orgList.toArray());
		QFilter startFilter=new QFilter(SKSSQQ,QCP.large_equals,DateUtils.getFirstDateOfMonth(startDate));
		QFilter endFilter=new QFilter(SKSSQQ,QCP.less_than,DateUtils.getFirstDateOfMonth(endDate));
		DataSet financeColDataSet=QueryServiceHelper.queryDataSet("FinanceDataCardPlugin.getFinanceTotal", 
				TDM_FINANCE_MAIN, "id", new QFilter[] {orgFilter,startFilter,endFilter}, null);
		int size=financeColDataSet.count("id", false);
		financeColDataSet.close();
		return size;
	}

	private int getBlanceTotal(List<Long> orgList, Date startDate, Date endDate) {
		QFilter filter = new QFilter(ORG, QCP.in, orgList);
		QFilter datefilter=getMouthDateFilter(startDate,endDate);
		// The month conditions are ANDed onto the organisation filter, so a record must match
		// both.
		filter.and(datefilter);
		DataSet balanceDataSet = QueryServiceHelper.queryDataSet("FinanceDataCardPlugin_getBlanceTotal",
				TDM_BALANCE_NEW, "id", new QFilter[] { filter }, null);
		int balanceCol = balanceDataSet.count("id", false);
		balanceDataSet.close();
		return balanceCol;
	}

	private QFilter getMouthDateFilter(Date startDate, Date endDate) {
		// Returns null when DateUtils.getMonthBetween yields no months.
		List<String> dateBetween=DateUtils.getMonthBetween(startDate,endDate);
		if(dateBetween.size()<=0) {
			return null;
		}
		// Each month string is split by position: its first four characters are compared with
		// accountyear and everything from index 5 onward with accountperiod, so a string shaped
		// like yyyy-MM gives year yyyy and period MM.
		String datestr=dateBetween.get(0);
		QFilter datefilter=new QFilter("accountyear",QCP.equals,datestr.substring(0,4)).and(new QFilter("accountperiod",QCP.equals,datestr.substring(5)));
		for(int i=1;i<dateBetween.size();i++) {
			datestr=dateBetween.get(i);
			QFilter itemfilter=new QFilter("accountyear",QCP.equals,datestr.substring(0,4)).and(new QFilter("accountperiod",QCP.equals,datestr.substring(5)));
			// Each later month is ORed onto the condition built for the first month, so a record
			// matches if its year and period equal those of any month in the list.
			datefilter.or(itemfilter);
		}
		return datefilter;
	}

	private int getVoucherTotal(List<Long> orgList, Date startDate, Date endDate) {
		QFilter filter = new QFilter(ORG, QCP.in, orgList);
		QFilter datefilter=getMouthDateFilter(startDate,endDate);
		filter.and(datefilter);
		DataSet voucherColDataSet=QueryServiceHelper.queryDataSet("FinanceDataCardPlugin_getVoucherTotal",
				TDM_RECORDING_VOUCHER_NEW,"id",new QFilter[] {filter},null);
		// If counting fails, the error is logged and rethrown. The data set is closed in
		// either case.
		int result=0;
		try {
			result = voucherColDataSet.count("id", false);
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}finally{
			if(voucherColDataSet!=null) {
				voucherColDataSet.close();
			}
		}
		return result;
	}

	/**
	 * Looks up the parent view's page cache once and keeps it in parentPageCache for later calls,
	 * so the card must be shown inside a parent view.
	 */
	private IPageCache getParentPageCache() {
		if (parentPageCache == null) {
			IFormView parentView = this.getView().getParentView();
			parentPageCache = parentView.getService(IPageCache.class);
		}
		return parentPageCache;
	}
}
