/*
 * Registers the save validators for rental-property records. An inline validator rejects entities
 * without fcsapanage; for the rest it fills province, city and country from the chosen
 * administrative division. The shared source-info, date and FCS-dimension validators are added
 * alongside it. The address is filled as a side effect of validation, so it is set on each entity
 * that has fcsapanage.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoDateValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoSaveValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 出租房产
 * 操作插件
 *
 */
public class FcsByHireSourceInfoSaveOp extends AbstractOperationServicePlugIn {
	private final static String LOCATION_ENTITY_NAME = "bd_admindivision";
	private final static String ID = "id";
	private final static String MONTH_NO = "monthnumber";
	private final static String START = "contractstart";
	private final static String END = "contractend";
	private final static String FCS_APANAGE = "fcsapanage";
	private final static String FCS_BY_HIRE = "fcsbyhire";
	private final static String PROVINCE = "province";
	private final static String CITY = "city";
	private final static String COUNTRY = "country";
	private final static String FULL_NAME = "fullname";
	private final static String LOCATION = "location";
	private final static String REGEX = "_";

    @Override
	public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
					DynamicObject apanageObj = currentObj.getDynamicObject(FCS_APANAGE);
					currentObj.getDynamicObjectCollection("tdm_house_rental_edit");
					currentObj.getBigDecimal("contractincome");
					if (null == apanageObj) {
						addErrorMessage(dataEntity, getWrongErrorMsg());
						// continue skips address filling for an entity that has already been
						// marked in error.
						continue;
					}
					// 根据行政区划补全省、市、区县
					addAddr(currentObj);
                }
            }
        });
        e.getValidators().add(new SourceInfoSaveValidator());
        e.getValidators().add(new SourceInfoDateValidator());
        e.getValidators().add(new SourceInfoDimensionSaveValidator(BaseTaxCategory.FCS));
	}

	private void addAddr(DynamicObject currentObj) {
		// location holds a division id as a string. An empty value skips filling, and a
		// non-numeric value would make Long.parseLong throw.
		String fieldId = (String) currentObj.get(LOCATION);
		if (StringUtils.isNotEmpty(fieldId)) {
			DynamicObject addr = QueryServiceHelper.queryOne(LOCATION_ENTITY_NAME, FULL_NAME,
					new QFilter(ID,QCP.equals,Long.parseLong(fieldId)).toArray());
			String names = (String) addr.get(FULL_NAME);
			if (!StringUtil.isEmpty(names)) {
				// Example: a fullname of "P_C_D" sets province P, city C and country D, and any
				// fourth part is ignored. Fewer than three parts leaves all three fields
				// unchanged.
				String[] splitName = names.split(REGEX);
				if (splitName.length >= 3) {
					currentObj.set(PROVINCE, splitName[0]);
					currentObj.set(CITY, splitName[1]);
					currentObj.set(COUNTRY, splitName[2]);
				}
			}
		}
	}

	private String getWrongErrorMsg(){
		return ResManager.loadKDString("该出租房产未在房产基础信息中进行房产属地管理划分", "FcsByHireSourceInfoSaveOp_0", "taxc-tdm-formplugin");
	}
}
