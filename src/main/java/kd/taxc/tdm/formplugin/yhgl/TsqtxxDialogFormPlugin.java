/*
 * Fills a dialog grid with special-group staff for the organization, type, date and selected ids
 * passed in by the opening form, then returns the rows the user picks. On form creation,
 * afterCreateNewData reads the parameters, gets the staff ids from TsqtReductService and passes
 * them to loadEntryData. loadEntryData writes one grid row per person, with the months already
 * collected and the months still collectable for the year. On the OK button, click checks the
 * chosen rows and sends their ids and remaining months back to the parent as JSON.
 */
package kd.taxc.tdm.formplugin.yhgl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.business.yhgl.TsqtReductService;
import kd.taxc.tdm.common.util.JsonUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>用于承载特殊群体人员弹框的JAVA脚本插件</p>
 * <p><b>所需参数：</b><code>orgId：归属组织；startdate：状态日期；tsqttype：特殊群体类型；selectIds：优惠明细id</code></p>
 * <p><b>返回值：</b>返回一个list的JSON字符串，其元素是map。键值对：id（字符串）、bndsykcjyfs（字符串）</p>
 */
public class TsqtxxDialogFormPlugin extends AbstractFormPlugin {

    /**
     * One service instance is shared by the loading and lookup steps for the life of the dialog.
     */
    private final TsqtReductService service = new TsqtReductService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the OK button's clicks never reach click().
        this.addClickListeners("btok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Each parameter is cast to String, so the opener must pass all four as strings.
        String orgId = (String) customParams.get("orgId");
        String tsqttype = (String) customParams.get("tsqttype");
        String startdate = (String) customParams.get("startdate");
        String selectIds = (String) customParams.get("selectIds");

        // 参数不全时不加载
        if (ObjectUtils.anyNull(orgId, tsqttype, startdate, selectIds)) {
            // If any parameter is missing, nothing is queried and the grid stays empty.
            return;
        }

        // The start date must use the yyyy-MM-dd pattern, and its year becomes the collection
        // year.
        Date startDate = DateUtils.stringToDate2(startdate, "yyyy-MM-dd");

        // 采集年度
        int collectYear = DateUtils.getYearOfDate(startDate);

        // 查询特殊群体优惠名单
        List<Long> ids = this.service.queryTsqtxxDialogIds(orgId, startDate, selectIds, tsqttype);

        this.loadEntryData(ids, collectYear);
    }

    /**
     * 装载特殊群体优惠名单数据
     * @param ids 特殊群体人员id
     * @param collectYear 采集年度
     */
    private void loadEntryData(List<Long> ids, int collectYear) {
        // 查询特殊群体人员数据
        DynamicObject[] queryData = this.service.loadSpecialGroupData(ids);

        // 主表id
        String mainId = (String) this.getView().getFormShowParameter().getCustomParam("mainId");
        // mainId is optional; when it is blank, null is passed to the collected-months lookup.
        Long id = StringUtils.isNotBlank(mainId) ? Long.valueOf(mainId) : null;

        // Rows are written between beginInit and endInit, and updateView then refreshes the grid
        // once at the end.
        this.getModel().beginInit();

        // 清空数据
        this.getModel().deleteEntryData("entryentity");

        for (DynamicObject queryDatum : queryData) {
            // Each staff record gets a new row, and every setValue call targets that row's index.
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("specialid", queryDatum.get("id"), index);
            this.getModel().setValue("org", queryDatum.get("org"), index);
            this.getModel().setValue("staffname", queryDatum.get("staffname"), index);
            this.getModel().setValue("type", queryDatum.get("type"), index);
            this.getModel().setValue("ssstartmonth", queryDatum.get("ssstartmonth"), index);
            this.getModel().setValue("leavedate", queryDatum.get("leavedate"), index);
            this.getModel().setValue("idnumber", queryDatum.get("idnumber"), index);
            this.getModel().setValue("certcode", queryDatum.get("certcode"), index);

            // 本字段与年度关联
            String nd = ResManager.loadKDString("年度", "TsqtxxDialogFormPlugin_0", "taxc-tdm-formplugin");
            // The year label is the collection year followed by the localized year suffix. The
            // same label is the key for the collected-months lookup below.
            this.getModel().setValue("gznd", collectYear + nd, index);

            // 本年度已采集月份数
            this.getModel().setValue("bndycjyfs", this.service.queryMaxBndycjyfs(queryDatum.getLong("id"), collectYear + nd, id), index);

            // 本年度剩余可采集月份数 = 本年度可采集月份数 - 本年度已采集月份数
            this.getModel().setValue("bndsykcjyfs", "0", index);
            // The collected count is read back from the model so it can be compared with the
            // collectable count.
            int bndycjyfs = (int) this.getModel().getValue("bndycjyfs", index);

            // 本年度可采集月份数
            Date leavedate = queryDatum.getDate("leavedate");
            Date ssstartmonth = queryDatum.getDate("ssstartmonth");
            // The collectable month count for the year is derived by the service from the
            // social-security start month and the leave date.
            int bndkcjyfs = this.service.getBndkcjyfs(collectYear, ssstartmonth, leavedate);

            int bndsykcjyfs;

            // Example: 12 collectable and 5 collected gives 7 remaining. 13 collected against 12
            // collectable gives 0, and the collected cell is highlighted.
            if (bndycjyfs > bndkcjyfs) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(index);
                cellStyle.setFieldKey("bndycjyfs");
                cellStyle.setBackColor("#FFDBE0");
                // Each call passes the style for a single cell only: the collected-months cell of
                // this row.
                entryGrid.setCellStyle(Collections.singletonList(cellStyle));
                // 本年度已采集月份数 > 当前可采集月份数
                bndsykcjyfs = 0;
            } else {
                bndsykcjyfs = bndkcjyfs - bndycjyfs;
            }

            // The placeholder "0" set earlier is replaced here by the computed integer.
            this.getModel().setValue("bndsykcjyfs", bndsykcjyfs, index);
        }

        // endInit runs only after every row has been filled.
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();

        if ("btok".equals(source.getKey())) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();

            // With no rows selected, a tip is shown and the dialog stays open.
            if (selectRows.length > 0) {
                List<Map<String, String>> ret = new ArrayList<>(selectRows.length);

                for (int selectRow : selectRows) {
                    Integer bndsykcjyfs = (Integer) this.getModel().getValue("bndsykcjyfs", selectRow);

                    // The first selected row with no months left stops the whole return. The
                    // message gives its one-based row number, so grid row 0 is shown as row 1.
                    if (bndsykcjyfs == 0) {
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString(
                                        "勾选失败。第%s行的本年度剩余可采集月份数为0，本年度内已无可采集额度",
                                        "TsqtxxDialogFormPlugin_2",
                                        "taxc-tdm-formplugin"),
                                selectRow + 1));
                        // Nothing is returned for the other selected rows, and the dialog stays
                        // open.
                        return;
                    }

                    Map<String, String> map = new HashMap<>();
                    // The person's id is the specialid stored during loading, not the grid row's
                    // own id.
                    map.put("id", this.getModel().getValue("specialid", selectRow).toString());
                    map.put("bndsykcjyfs", this.getModel().getValue("bndsykcjyfs", selectRow).toString());
                    ret.add(map);
                }

                // The parent receives a JSON list of maps with string values, and the dialog
                // closes only after the data is returned.
                this.getView().returnDataToParent(JsonUtil.toJson(ret));
                this.getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请至少选择一行数据",
                        "TsqtxxDialogFormPlugin_1",
                        "taxc-tdm-formplugin"
                ));
            }
        }
    }

}
