package kd.taxc.tdm.business.assettaxcard;

import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;

/**
 * The task-centre click of an asset tax card job sent to the background: like the tax base's, the
 * finished task's result goes to the page that started the job.
 */
public class AssetTaxCardTaskClick extends CalcTaskClick {
}
