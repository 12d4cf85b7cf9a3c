/*
 * Checks each imported water-resource ledger row against its chosen declaration form before the
 * base import runs. For form "A" a tax rate is required and the detail entries are discarded; for
 * form "B" the rate is reset to 0 and at least one detail row is required. Each detail row's levy
 * sub-item code must exist in the tax-element definition. Problems are appended to the import log,
 * and the row is then handed on to the base import.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.license.ExtendIImportPlugin;

/**
 * 水资源台账引入插件
 */
public class WaterRegisterDataImportPlugin extends ExtendIImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {

        return super.beforeImportData(data, option, importlogs);
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String number = (String) data.get("number");
        String sysbb = (String) data.get("sysbb");
        String sysl = (String) data.get("sysl");
        // Source row numbers are zero-based, so one is added for the messages; for example, rowNum
        // 4 is reported as 5.
        int rowIndex = Integer.parseInt(data.get("rowNum").toString()) + 1;
        JSONArray entryentity1 = (JSONArray) data.get("entryentity1");
        // Any other value of sysbb, including empty, skips every check below.
        if (StringUtils.isNotEmpty(sysbb) && sysbb.equals("A")) {
            //适用税额不能为空
            if (StringUtils.isEmpty(sysl)) {
                addMessage(rowIndex, rowIndex, ResManager.loadKDString("“适用申报表”为水资源纳税申报表A，请填写“适用税额”。", "WaterRegisterDataImportPlugin_0", "taxc-tdm-formplugin", new Object[0]), importlogs);
            }
            //清空明细表填值
            if (entryentity1.size() > 0) {
                // Form A has no detail section, so any detail rows are cleared before the base
                // import sees them.
                entryentity1.clear();
                data.put("entryentity1", entryentity1);
            }
        } else if (StringUtils.isNotEmpty(sysbb) && sysbb.equals("B")) {
            //填写了适用税额时置为0
            if (StringUtils.isNotEmpty(sysl)) {
                // Form B does not use a single rate, so a rate that was entered is overwritten
                // with 0 rather than reported.
                data.put("sysl", 0);
            }
            //模版中至少要有一个的明细
            if (entryentity1.size() == 0) {
                addMessage(rowIndex, rowIndex, ResManager.loadKDString("适用申报表为“水资源纳税申报表B”，请填写“征收子目.编码”和”合理损耗率”。", "WaterRegisterDataImportPlugin_1", "taxc-tdm-formplugin", new Object[0]), importlogs);
            }

            for (int i = 0; i < entryentity1.size(); i++) {
                JSONObject jsonObject = entryentity1.getJSONObject(i);
                JSONObject zszm = jsonObject.getJSONObject("zszm");
                // Detail row numbers are also shifted by one; because they usually differ from the
                // header row index, their messages get a row prefix from addMessage.
                int subrowIndex = Integer.parseInt(jsonObject.getString("rowNum")) + 1;
                if (zszm == null) {
                    addMessage(rowIndex, subrowIndex, ResManager.loadKDString("适用申报表为“水资源纳税申报表B”，请填写“征收子目.编码”。", "WaterRegisterDataImportPlugin_2", "taxc-tdm-formplugin", new Object[0]), importlogs);
                } else {
                    //判断征收子目编码是否存在
                    Boolean isExist = QueryServiceHelper.exists("tpo_szys_bizdef", new QFilter[]{new QFilter("number", "=", "ZSZM"), new QFilter("entry_detail.subnumber", "=", zszm.getString("number"))});
                    if (!isExist) {
                        addMessage(rowIndex, subrowIndex, ResManager.loadKDString("“征收子目.编码”不存在。", "WaterRegisterDataImportPlugin_3", "taxc-tdm-formplugin", new Object[0]), importlogs);
                    }
                }


            }
        }

        return super.importData(data, option, importlogs);
    }


    /**
     * When both indexes are equal the message is about the header row and is logged as is;
     * otherwise it is prefixed with a localized row label formatted with subrowIndex.
     */
    private static void addMessage(int rowIndex, int subrowIndex, String msg, List<ImportLogger.ImportLog> importlogs) {
        if (rowIndex == subrowIndex) {
            importlogs.add(new ImportLogger.ImportLog(msg));
        } else {
            importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("第%s行", "WaterRegisterDataImportPlugin_4", "taxc-tdm-formplugin", new Object[0]) + msg, subrowIndex)));
        }
    }
}
