package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

/**
 * Save check of the tax time settings of a tax source (house, rented house or land): its
 * territorial apanage must be enabled, as its picker offers only enabled ones; its time point
 * must be one the pay limit offers; the declaration months of a "before" time point must be
 * months the form offers.
 */
public class SourceInfoSaveValidator extends AbstractValidator {

    /** The apanage and pay limit fields of the three tax sources. */
    private static final List<String> APANAGE_FIELDS = Arrays.asList("basedatafield", "fcsapanage", "tdsapanage");
    private static final List<String> LIMIT_FIELDS = Arrays.asList("taxpaylimit", "fcsbyhirelimit", "taxtimelimit");

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDataEntity();
            DynamicObject apanage = (DynamicObject) first(record, APANAGE_FIELDS);
            if (apanage != null && "0".equals(apanage.getString("enable"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("属地管理“%s”已禁用，请重新选择。",
                        "SourceInfoSaveValidator_0", "taxc-tdm-formplugin", new Object[0]), apanage.getString("name")));
            }
            String limit = (String) first(record, LIMIT_FIELDS);
            String taxTimePoint = record.getString("taxtimepoint");
            if (!TaxTimePointUtils.TAX_PAY_LIMIT_LIST.contains(limit) || StringUtils.isBlank(taxTimePoint)) {
                continue;
            }
            if (!TaxTimePointUtils.getTaxTimePointsByPayLimit(limit).contains(taxTimePoint)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("纳税时点“%1$s”与纳税期限“按%2$s”不匹配，请修改。",
                        "SourceInfoSaveValidator_1", "taxc-tdm-formplugin", new Object[0]),
                        TaxTimePointUtils.getTaxTimePointNameByValue(taxTimePoint), TaxTimePointUtils.getTimeTypeNameByType(limit)));
            } else if ("seasonbefore".equals(taxTimePoint)) {
                checkMonth(dataEntity, "firstquartermonth", TaxTimePointUtils.FIRSTQUARTER_MONTH_LIST);
                checkMonth(dataEntity, "secondquartermonth", TaxTimePointUtils.SECONDQUARTER_MONTH_LIST);
                checkMonth(dataEntity, "thirdquartermonth", TaxTimePointUtils.THIRDQUARTER_MONTH_LIST);
                checkMonth(dataEntity, "fourthquartermonth", TaxTimePointUtils.FOURTHQUARTER_MONTH_LIST);
            } else if ("halfyearbefore".equals(taxTimePoint)) {
                checkMonth(dataEntity, "firsthalfmonth", TaxTimePointUtils.FIRST_HALFYEAR_MONTH_LIST);
                checkMonth(dataEntity, "secondhalfmonth", TaxTimePointUtils.SECOND_HALFYEAR_MONTH_LIST);
            } else if ("yearbefore".equals(taxTimePoint)) {
                checkMonth(dataEntity, "endmonth", TaxTimePointUtils.YEAR_MONTH_LIST);
            }
        }
    }

    private void checkMonth(ExtendedDataEntity dataEntity, String field, List<String> months) {
        DynamicObject record = dataEntity.getDataEntity();
        if (record.containsProperty(field) && !months.contains(record.getString(field))) {
            String caption = record.getDataEntityType().getProperty(field).getDisplayName().getLocaleValue();
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”只能选择%2$s。", "SourceInfoSaveValidator_2",
                    "taxc-tdm-formplugin", new Object[0]), caption, String.join("、", months)));
        }
    }

    /** The value of the first of the fields that the record has. */
    private static Object first(DynamicObject record, List<String> fields) {
        for (String field : fields) {
            if (record.containsProperty(field)) {
                return record.get(field);
            }
        }
        return null;
    }
}
