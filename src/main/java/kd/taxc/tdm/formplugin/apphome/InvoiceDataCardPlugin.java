/*
 * Fills two labels on a home-page card with invoice counts for the organisations and months that
 * the parent view keeps in its page cache. Output invoices are counted from one entity by issue
 * time and an invoice status of "0". Input invoices are counted from each entity described by
 * InputInvoiceSelectFieldEnum, using that entity's own organisation and period fields, and the
 * per-entity counts are added together. Both counts use the half-open range from the first day of
 * the start month to the first day of the month after the end month.
 */
package kd.taxc.tdm.formplugin.apphome;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.constant.InputInvoiceSelectFieldEnum;

public class InvoiceDataCardPlugin extends AbstractFormPlugin {
	private static final String ORG = "taxorg";
	private static final String TAX_ORG = "tax_org";
	private static final String ORGS = "orgs";
	private static final String START_DATE = "startdate";
	private static final String END_DATE = "enddate";
	private static final String OUTPUT_VALUE = "outputvalue";
	private static final String INPUT_VALUE = "inputvalue";
	private static final String INVOICE_DATE = "issuetime";
	private static final String INVOICE_STATUS="invoicestatus";
	private static final String TDM_INVOICE_OUTPUT = "sim_vatinvoice";
	private IPageCache parentPageCache;

	@Override
	public void afterCreateNewData(EventObject e) {
		String orgs = getParentPageCache().get(ORGS);
		String startDateStr = getParentPageCache().get(START_DATE);
		String endDateStr = getParentPageCache().get(END_DATE);
		if (StringUtil.isNoneBlank(orgs, startDateStr, endDateStr)) {
			ORM orm = ORM.create();
			List<Long> orgList = (List<Long>) SerializationUtils.fromJsonString(orgs, List.class);
			Date startDate = DateUtils.stringToDate(startDateStr);
			Date endDate = DateUtils.stringToDate(endDateStr);
			// 销项发票记录数
			int outputTotal = getOutputTotal(orgList, startDate, DateUtils.addMonth(endDate, 1), orm);
			Label outputValue = (Label) this.getControl(OUTPUT_VALUE);
			outputValue.setText(String.valueOf(outputTotal));
			// 进项发票记录数
			int inputTotal = getInputTotal(orgList, startDate, DateUtils.addMonth(endDate, 1), orm);
			Label intpuValue = (Label) this.getControl(INPUT_VALUE);
			intpuValue.setText(String.valueOf(inputTotal));
		}
	}

	private int getInputTotal(List<Long> orgList, Date startDate, Date endDate, ORM orm) {
		int total=0;
		// Each constant of the enum adds one count query, so adding a constant adds its entity to
		// the input total.
		for(InputInvoiceSelectFieldEnum entry:InputInvoiceSelectFieldEnum.values()) {
			String entityName=entry.getEntityName();
			String periodField=entry.getPeriodField();
			String orgField=entry.getOrgField();
			QFilter orgFilter=new QFilter(orgField,QCP.in,orgList.toArray());
			QFilter startFilter=new QFilter(periodField,QCP.large_equals,DateUtils.getFirstDateOfMonth(startDate));
			QFilter endFilter=new QFilter(periodField,QCP.less_than,DateUtils.getFirstDateOfMonth(endDate));
			QFilter[] filters=new QFilter[] {orgFilter,startFilter,endFilter};
			int count=count(this.getClass().getName(),entityName, "id", filters);
			total+=count;
		}
		return total;
	}

	private int getOutputTotal(List<Long> orgList, Date startDate, Date endDate, ORM orm) {
		// ORG holds the field name "taxorg" on the output invoice entity.
		QFilter orgFilter = new QFilter(ORG, QCP.in, orgList.toArray());
		QFilter startFilter = new QFilter(INVOICE_DATE, QCP.large_equals, DateUtils.getFirstDateOfMonth(startDate));
		QFilter endFilter = new QFilter(INVOICE_DATE, QCP.less_than, DateUtils.getFirstDateOfMonth(endDate));
		QFilter statusFilter=new QFilter(INVOICE_STATUS,QCP.equals,"0");
		int count = orm.count(this.getClass().getName(), TDM_INVOICE_OUTPUT, "id",
				new QFilter[] { orgFilter, startFilter, endFilter,statusFilter });
		return count;
	}

	private IPageCache getParentPageCache() {
		if (parentPageCache == null) {
			IFormView parentView = this.getView().getParentView();
			this.parentPageCache = parentView.getService(IPageCache.class);
		}
		return parentPageCache;

	}
	
	/**
	 * Creates a new ORM for each call and passes the caller's class name as the first argument, as
	 * getOutputTotal does with its own ORM.
	 */
	private static int count(String name,String entityName,String fields, QFilter[] filters) {
		ORM orm = ORM.create();
		return orm.count(name,entityName,fields, filters);
	}

}
